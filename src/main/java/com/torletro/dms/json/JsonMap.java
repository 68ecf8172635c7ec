package com.torletro.dms.json;

/**
 * A JSON object built from name and value pairs.
 */
public class JsonMap extends JsonObject {
}
