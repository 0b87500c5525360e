/*
 * One key of a JSONObject; keys() returns a list of these.
 */
package ru.pellatec.json;

/**
 * Ключ JSON-объекта, как он стоит в тексте.
 */
public class JSONEntry {

    private final String key;

    JSONEntry(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
