/*
 * Parses the JSON "contents" array into MediaMetadata objects in array order. Entries that are not
 * JSON objects are logged and skipped, and a missing or empty array leaves the list empty.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataList extends JsonModel {
    private static final String TAG8 = MetadataList.class.getSimpleName();
    /**
     * Initialised before the constructor body runs, so the loop can append to it.
     */
    public final List<MediaMetadata> items = new ArrayList();

    public MetadataList(JSONObject jSONObject) {
        super(jSONObject);
        JSONArray jSONArray = getJsonArray("contents");
        if (jSONArray != null && jSONArray.length() > 0) {
            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    this.items.add(new MediaMetadata(jSONArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG8, "Wrap metadata(" + i + ") failed", e);
                }
            }
        }
    }
}
