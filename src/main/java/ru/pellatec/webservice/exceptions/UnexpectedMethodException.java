/*
 * A checked exception that carries the unknown service name both as its message and as a readable
 * field.
 */
package ru.pellatec.webservice.exceptions;

/**
 * Сервис с таким именем не зарегистрирован.
 */
public class UnexpectedMethodException extends Exception {

    private final String serviceName;

    public UnexpectedMethodException(final String serviceName) {
        super(serviceName);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
