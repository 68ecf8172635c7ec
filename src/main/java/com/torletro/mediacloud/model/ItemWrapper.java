/*
 * Wraps a response whose "metadata" object becomes a MediaItem; when that key is missing, an empty
 * JSONObject takes its place, so the item is never null.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class ItemWrapper extends JsonModel {
    private final MediaItem item;

    public ItemWrapper(JSONObject jSONObject) {
        super(jSONObject);
        JSONObject jsonObject = getJsonObject("metadata");
        this.item = jsonObject == null ? new MediaItem(new JSONObject()) : new MediaItem(jsonObject);
    }
}
