package com.torletro.dms.json;

import java.util.Map;

/**
 * A JSON object that UPnP responses and events are gathered into.
 */
public class JsonBuilder extends JsonObject {
    public JsonBuilder() {
    }

    /**
     * Keys are turned into strings with String.valueOf.
     */
    public JsonBuilder(Map values) {
        super(values);
    }

    public JsonBuilder(String json) {
        super(json);
    }
}
