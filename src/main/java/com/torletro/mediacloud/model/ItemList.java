/*
 * Builds a list of MediaItem wrappers from the JSON "contents" array and lets callers append
 * single items or merge another list. Each append writes the new count back to "totalSize" in the
 * underlying JSON, so the two stay in step.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList extends JsonModel {
    private static final String TAG9 = ItemList.class.getSimpleName();
    public final List<MediaItem> items;

    /**
     * Starts over a fresh empty JSONObject, so "totalSize" appears only after the first addItem or
     * merge.
     */
    public ItemList() {
        this.items = new ArrayList();
    }

    public ItemList(JSONObject jSONObject) {
        super(jSONObject);
        this.items = new ArrayList();
        JSONArray jSONArray = getJsonArray("contents");
        if (jSONArray != null && jSONArray.length() > 0) {
            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    this.items.add(new MediaItem(jSONArray.getJSONObject(i)));
                } catch (JSONException e) {
                    // A bad entry is logged and dropped, so items can be shorter than the array
                    // and later indexes shift down.
                    Log.w(TAG9, "Wrap metadata(" + i + ") failed", e);
                }
            }
        }
    }

    public final void addItem(MediaItem mediaItem) {
        if (mediaItem != null) {
            this.items.add(mediaItem);
            super.put("totalSize", Integer.valueOf(this.items.size()));
        }
    }

    public final void merge(ItemList itemList) {
        List<MediaItem> list = itemList.items;
        if (list != null) {
            this.items.addAll(list);
            super.put("totalSize", Integer.valueOf(this.items.size()));
        }
    }
}
