/*
 * Wraps a heartbeat settings object; the interval is stored in seconds and returned in
 * milliseconds, so a missing or non-integer field yields 0.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class HeartbeatConfig
extends JsonModel {
    public HeartbeatConfig(JSONObject jSONObject) {
        super(jSONObject);
    }

    public final int getHeartbeatInterval() {
        return 1000 * this.getInt("heartbeatInterval");
    }
}
