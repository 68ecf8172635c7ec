package com.torletro.dms.json;

/**
 * The JSON object that a renderer call reports back to the page.
 */
public class JsonResult extends JsonObject {
}
