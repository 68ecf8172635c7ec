/*
 * Wraps one media entry from the server. Top-level fields hold the path, action, media type, sync
 * flag and modification time, while the nested "tags" object is parsed once into a MediaMetadata.
 * Getters turn stored values into enums, milliseconds and display strings.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.torletro.mediacloud.util.MediaPaths;

public final class MediaItem extends JsonModel {
    private String cachedUrl;
    public int index;
    public final MediaMetadata tags;

    public MediaItem(JSONObject jSONObject) {
        super(jSONObject);
        JSONObject jsonObject = getJsonObject("tags");
        this.tags = jsonObject == null ? MediaMetadata.createEmpty() : new MediaMetadata(jsonObject);
    }

    /**
     * Throws IllegalArgumentException when "action" is missing, because getString returns null and
     * ActionType rejects empty input.
     */
    public final ActionType getAction() {
        return ActionType.fromString(getString("action"));
    }

    public final void setAction(ActionType actionType) {
        if (actionType != null) {
            super.put("action", actionType.value);
        }
    }

    /**
     * The value is stored in seconds, so a stored 90 returns 90000.
     */
    public final long getModifiedMillis() {
        return getLong("modified") * 1000;
    }

    public final MediaType getMediaType() {
        return MediaType.fromString(getString("mediaType"));
    }

    /**
     * Unknown or missing "isSync" values map to UNSYNC.
     */
    public final SyncState getSyncState() {
        return SyncState.fromValue(getInt("isSync"));
    }

    public final void setSyncState(SyncState syncState) {
        super.put("isSync", Integer.valueOf(syncState.value));
    }

    /**
     * Prefers tags.title, then tags.name, and otherwise derives the text from path: a file path
     * yields its file name, anything else its parent folder name. getName uses the same chain but
     * tries name first.
     */
    public final String getTitle() {
        String string = this.tags.getString("title");
        if (string == null) {
            String string2 = this.tags.getString("name");
            if (string2 == null) {
                String string3 = getString("path");
                return MediaPaths.isFilePath(string3) ? MediaPaths.getFileName(string3) : MediaPaths.getParentFolderName(string3);
            }
            return string2;
        }
        return string;
    }

    public final String getName() {
        String string = this.tags.getString("name");
        if (string == null) {
            String string2 = this.tags.getString("title");
            if (string2 == null) {
                String string3 = getString("path");
                return MediaPaths.isFilePath(string3) ? MediaPaths.getFileName(string3) : MediaPaths.getParentFolderName(string3);
            }
            return string2;
        }
        return string;
    }

    public final String getUrl() {
        if (!TextUtils.isEmpty(this.cachedUrl)) {
            return this.cachedUrl;
        }
        if (TextUtils.isEmpty(getString("path"))) {
            return null;
        }
        return "http-cld://" + getString("path");
    }
}
