package ru.pellatec.webservice.exceptions;

/**
 * Путь запроса не разбирается как serviceName/methodName.
 */
public class InvalidServiceNameException extends Exception {
}
