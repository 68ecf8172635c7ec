/*
 * Wraps a server response object, exposing only the lenient JsonModel getters.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class ResponseModel extends JsonModel {
    public ResponseModel(JSONObject jSONObject) {
        super(jSONObject);
    }
}
