package com.torletro.dms.json;

/**
 * Thrown by the JSON helpers when org.json refuses a text or value.
 */
public class JsonParseException extends JsonException {
    /**
     * Extends JsonException, so catching that covers both.
     */
    public JsonParseException(String message) {
        super(message);
    }
}
