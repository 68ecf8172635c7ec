package com.torletro.dms.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array kept in {@link #list}; reading and writing the text is done by org.json.
 */
public class JsonArray {
    public final List<Object> list = new ArrayList<Object>();

    public JsonArray() {
    }

    /** Reads a JSON array text; nested objects and arrays stay org.json values. */
    public JsonArray(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                list.add(array.get(i));
        } catch (JSONException e) {
            // org.json errors surface as JsonParseException, so callers catch one unchecked type.
            throw new JsonParseException(e.getMessage());
        }
    }

    public JsonArray add(Object value) {
        list.add(value);
        return this;
    }

    /**
     * An out-of-range index or a null element both give JsonException rather than an index error
     * or a null result.
     */
    public Object get(int index) {
        if (index < 0 || index >= list.size())
            throw new JsonException("Index " + index + " out of range [0.." + list.size() + ")");
        Object value = list.get(index);
        if (value == null)
            throw new JsonException("Value at " + index + " is null.");
        return value;
    }

    @Override
    public String toString() {
        return JsonObject.toOrgJson(list).toString();
    }
}
