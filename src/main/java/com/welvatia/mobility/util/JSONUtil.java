/*
 * Converts org.json trees into plain Java collections and back by recursion. getMapFromJsonObject
 * hands each value to fromJson, which turns nested objects into maps, arrays into lists and
 * JSONObject.NULL into null. getJsonObjectFromMap goes the other way through toJson, turning maps
 * into objects, lists into arrays and null into JSONObject.NULL. Strings, numbers and booleans
 * pass through unchanged in both directions.
 */
package com.welvatia.mobility.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON objects and maps; nested objects and arrays become maps and lists, and
 * back.
 */
public class JSONUtil {

    /**
     * A null object gives a null map.
     */
    public static Map<String, Object> getMapFromJsonObject(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For example, {"a": [1, {"b": null}]} becomes a map whose key a holds a list of 1 and
            // a map whose key b holds null.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    /**
     * Unlike the reverse direction, this one does not accept a null map: entrySet is called on it
     * straight away.
     */
    public static JSONObject getJsonObjectFromMap(Map<String, ?> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                object.put(entry.getKey(), toJson(entry.getValue()));
            } catch (JSONException e) {
                // Only non-finite numbers are refused; such an entry is left out.
            }
        }
        return object;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return getMapFromJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is the marker org.json uses for JSON null, and turning it into null lets
        // callers test values with == null.
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object value) {
        if (value instanceof Map) {
            return getJsonObjectFromMap((Map<String, ?>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Null is stored as JSONObject.NULL because JSONObject.put with a null value removes the
        // key instead of keeping it.
        return value == null ? JSONObject.NULL : value;
    }
}
