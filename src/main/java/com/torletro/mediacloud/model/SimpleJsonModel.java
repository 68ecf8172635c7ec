/*
 * Wraps any JSON object so the lenient JsonModel getters can read it.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class SimpleJsonModel extends JsonModel {
    public SimpleJsonModel(JSONObject jSONObject) {
        super(jSONObject);
    }
}
