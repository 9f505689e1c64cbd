/* Replacement for the BaseOkHttp library's JsonMap (not served by a registry): a JSON object as a map. */
package com.kongzue.baseokhttp.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class JsonMap extends LinkedHashMap<String, Object> {

    public JsonMap() {
    }

    /** Parses a JSON object; nested objects become JsonMap, arrays JsonList. */
    public JsonMap(String json) throws JSONException {
        this(new JSONObject(json));
    }

    JsonMap(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, wrap(object.get(key)));
        }
    }

    static Object wrap(Object value) throws JSONException {
        if (value instanceof JSONObject) return new JsonMap((JSONObject) value);
        if (value instanceof JSONArray) return new JsonList((JSONArray) value);
        if (value == JSONObject.NULL) return "";
        return value;
    }

    /** "" for a missing key. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    /** 0 for a missing or non-numeric value. */
    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An empty list for a missing key or a value that is not a list. */
    public JsonList getList(String key) {
        Object value = get(key);
        return value instanceof JsonList ? (JsonList) value : new JsonList();
    }

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
