package com.torletro.dms.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object kept in insertion order in {@link #map}; reading and writing the text is done by
 * org.json. Values may be strings, numbers, booleans, maps, collections and the other helpers.
 */
public class JsonObject {
    public final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JsonObject() {
    }

    /** Copies the entries of the given map. */
    public JsonObject(Map values) {
        for (Object o : values.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // A null key becomes "null". Values are stored as given, null included, unlike put.
            map.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Reads a JSON object text; nested objects and arrays stay org.json values. */
    public JsonObject(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                // A JSON null is kept as org.json's NULL marker, not removed.
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage());
        }
    }

    /** Stores the value under the name; a null value removes the name. */
    public JsonObject put(String name, Object value) {
        // Names must never be null.
        if (name == null)
            throw new JsonException("Names must be non-null");
        if (value == null)
            map.remove(name);
        else
            map.put(name, value);
        return this;
    }

    /** Stores the value, or adds it to the values the name already has, making them an array. */
    public JsonObject accumulate(String name, Object value) {
        Object current = map.get(name);
        // The first value is stored plain and the second turns the entry into an array. For
        // example, accumulate("a", 1) then accumulate("a", 2) gives [1,2], and a third call adds
        // to that array.
        if (current == null)
            return put(name, value);
        if (current instanceof JsonArray) {
            ((JsonArray) current).add(value);
        } else {
            JsonArray array = new JsonArray();
            array.add(current);
            array.add(value);
            map.put(name, array);
        }
        return this;
    }

    /** Adds the value to the array stored under the name, starting one when there is none. */
    public JsonObject append(String name, Object value) {
        Object current = map.get(name);
        if (current == null) {
            current = new JsonArray();
            put(name, current);
        } else if (!(current instanceof JsonArray)) {
            // Unlike accumulate, a plain value already under the name is an error here.
            throw new JsonException("Key " + name + " is not a JSONArray");
        }
        ((JsonArray) current).add(value);
        return this;
    }

    public JsonObject addToArray(String name, Object value) {
        return append(name, value);
    }

    /** The string as a JSON string literal, quotes included; null gives "". */
    public static String quote(String value) {
        return JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return toOrgJson(this).toString();
    }

    /**
     * Converts the helpers, maps and collections to org.json values recursively. Map keys go
     * through String.valueOf, and anything else is handed to JSONObject.wrap.
     */
    static Object toOrgJson(Object value) {
        try {
            if (value instanceof JsonObject)
                return toOrgJson(((JsonObject) value).map);
            if (value instanceof JsonArray)
                return toOrgJson(((JsonArray) value).list);
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Object o : ((Map) value).entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    object.put(String.valueOf(entry.getKey()), toOrgJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection) value)
                    array.put(toOrgJson(item));
                return array;
            }
            return JSONObject.wrap(value);
        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage());
        }
    }
}
