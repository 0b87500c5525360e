/*
 * Wraps a Gson array and reads its elements by index. Every conversion goes through the static
 * helpers of JSONObject, so an element of the wrong kind raises the same IllegalArgumentException
 * that a keyed read would.
 */
package ru.pellatec.json;

/**
 * JSON-массив; значения читаются по индексу так же, как в JSONObject по ключу.
 */
public class JSONArray {

    private final com.google.gson.JsonArray array;

    /**
     * Keeps the given Gson array itself rather than a copy. Instances come from JSONObject.plain
     * and JSONObject.array.
     */
    JSONArray(final com.google.gson.JsonArray array) {
        this.array = array;
    }

    public int length() {
        return array.size();
    }

    public boolean isNull(final int i) {
        return JSONObject.isNull(array.get(i));
    }

    public Object get(final int i) {
        return JSONObject.plain(array.get(i));
    }

    public int getInt(final int i) {
        return JSONObject.primitive(array.get(i)).getAsInt();
    }

    public long getLong(final int i) {
        return JSONObject.primitive(array.get(i)).getAsLong();
    }

    public double getDouble(final int i) {
        return JSONObject.primitive(array.get(i)).getAsDouble();
    }

    /**
     * Uses the same strict check as JSONObject: only a real JSON true or false passes.
     */
    public boolean getBoolean(final int i) {
        return JSONObject.bool(array.get(i));
    }

    public String getString(final int i) {
        return JSONObject.primitive(array.get(i)).getAsString();
    }

    public JSONArray getJSONArray(final int i) {
        return JSONObject.array(array.get(i));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
