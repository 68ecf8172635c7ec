package com.torletro.dms.json;

/**
 * Thrown when a JSON text cannot be read or a value cannot be stored or found.
 */
public class JsonException extends RuntimeException {
    /**
     * Unchecked, so JSON failures need no throws clause.
     */
    public JsonException(String message) {
        super(message);
    }
}
