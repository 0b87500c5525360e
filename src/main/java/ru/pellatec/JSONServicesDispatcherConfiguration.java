/*
 * Pairs a service name with the object whose public methods are called for it; both are fixed at
 * construction and never change.
 */
package ru.pellatec;

/**
 * Регистрация одного сервиса в диспатчере:
 * имя сервиса (часть &lt;service&gt; пути) и объект-обработчик его методов.
 */
public class JSONServicesDispatcherConfiguration {

    private final String name;
    private final Object impl;

    public JSONServicesDispatcherConfiguration(final String name, final Object impl) {
        this.name = name;
        this.impl = impl;
    }

    public String getName() {
        return name;
    }

    public Object getImpl() {
        return impl;
    }
}
