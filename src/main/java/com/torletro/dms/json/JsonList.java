package com.torletro.dms.json;

/**
 * A JSON array whose values are read as {@link #values}.
 */
public class JsonList extends JsonArray {
    /**
     * This is the same list object as list, so a change through either name shows in both.
     */
    public final java.util.List<Object> values = list;

    public JsonList(String json) {
        super(json);
    }
}
