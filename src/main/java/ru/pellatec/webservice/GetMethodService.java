package ru.pellatec.webservice;

/**
 * Маркер: сервис, реализующий этот интерфейс, отвечает и на GET-запросы.
 * Остальные сервисы отвечают только на POST.
 */
public interface GetMethodService {
}
