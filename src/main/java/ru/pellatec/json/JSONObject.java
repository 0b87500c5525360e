/*
 * Parses text into a Gson object and reads its members by key as plain Java values. The static
 * helpers isNull, plain, primitive, bool and array are shared with JSONArray, so keyed and indexed
 * reads follow the same rules. A missing or wrong-kind value raises IllegalArgumentException. The
 * exceptions are get and isNull: for a missing key they give null and true.
 */
package ru.pellatec.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON-объект. Текст разбирает Gson в нестрогом режиме: ключи могут стоять без кавычек.
 * Неверный текст или значение не того вида - IllegalArgumentException.
 */
public class JSONObject {

    private final com.google.gson.JsonObject object;

    public JSONObject(final String json) {
        final JsonElement element;
        try {
            // Gson parse errors are rewrapped so callers see a single exception type. A top-level
            // array or scalar parses fine here and is rejected just below.
            element = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Malformed json: " + json, e);
        }
        if (!element.isJsonObject())
            throw new IllegalArgumentException("Not a json object: " + json);
        this.object = element.getAsJsonObject();
    }

    /**
     * Keeps the given Gson object itself rather than a copy; used to wrap nested objects.
     */
    JSONObject(final com.google.gson.JsonObject object) {
        this.object = object;
    }

    /**
     * @return ключи в том порядке, в котором они стоят в тексте
     */
    public List<JSONEntry> keys() {
        // A new list is built on each call, so callers may change it without affecting the object.
        final List<JSONEntry> result = new ArrayList<JSONEntry>();
        for (final String key : object.keySet())
            result.add(new JSONEntry(key));
        return result;
    }

    public boolean isNull(final String key) {
        // A missing key counts as null, just as an explicit JSON null does.
        return isNull(object.get(key));
    }

    public Object get(final String key) {
        return plain(object.get(key));
    }

    public int getInt(final String key) {
        // Gson converts numeric strings, so "5" gives 5. A string such as "zz" throws
        // NumberFormatException, which is itself an IllegalArgumentException.
        return primitive(object.get(key)).getAsInt();
    }

    public long getLong(final String key) {
        return primitive(object.get(key)).getAsLong();
    }

    public double getDouble(final String key) {
        return primitive(object.get(key)).getAsDouble();
    }

    public boolean getBoolean(final String key) {
        return bool(object.get(key));
    }

    public String getString(final String key) {
        // Numbers and booleans are accepted too and come back as their text, e.g. 2.5 gives "2.5".
        return primitive(object.get(key)).getAsString();
    }

    public JSONArray getJSONArray(final String key) {
        return array(object.get(key));
    }

    @Override
    public String toString() {
        return object.toString();
    }

    static boolean isNull(final JsonElement element) {
        return element == null || element.isJsonNull();
    }

    /**
     * Простое значение: Integer, если число помещается, иначе Long, Double для дроби,
     * String, Boolean, null, либо JSONObject / JSONArray для вложенного значения.
     */
    static Object plain(final JsonElement element) {
        if (isNull(element))
            return null;
        if (element.isJsonObject())
            return new JSONObject(element.getAsJsonObject());
        if (element.isJsonArray())
            return new JSONArray(element.getAsJsonArray());
        final JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean())
            return value.getAsBoolean();
        // A string is returned unchanged even when it looks numeric, so "5" stays a String.
        if (value.isString())
            return value.getAsString();
        try {
            // Integer-looking text is parsed as long first. 5 fits in an int and comes back as
            // Integer 5, while 10000000000 stays Long. Text like 2.5, or a value beyond long
            // range, makes parseLong fail and falls through to Double.
            final long number = Long.parseLong(value.getAsString());
            // The cast round-trip detects int overflow: (int) 10000000000 is 1410065408, which
            // differs, so the long is kept.
            if (number == (int) number)
                return (int) number;
            return number;
        } catch (NumberFormatException e) {
            return value.getAsDouble();
        }
    }

    static JsonPrimitive primitive(final JsonElement element) {
        // Rejects a missing key (null) as well as objects, arrays and JSON null. The message shows
        // the element text, or null.
        if (element == null || !element.isJsonPrimitive())
            throw new IllegalArgumentException("Not a json value: " + element);
        return element.getAsJsonPrimitive();
    }

    static boolean bool(final JsonElement element) {
        final JsonPrimitive value = primitive(element);
        // Only a real JSON boolean passes. The string "true" or the number 1 is refused, unlike
        // the numeric getters, which let Gson convert strings.
        if (!value.isBoolean())
            throw new IllegalArgumentException("Not a json boolean: " + value);
        return value.getAsBoolean();
    }

    static JSONArray array(final JsonElement element) {
        if (element == null || !element.isJsonArray())
            throw new IllegalArgumentException("Not a json array: " + element);
        return new JSONArray(element.getAsJsonArray());
    }
}
