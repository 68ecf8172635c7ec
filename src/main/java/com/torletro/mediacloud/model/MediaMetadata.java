/*
 * Holds a media entry's tag fields as a flat JSON object; setters write straight into it, and
 * getters convert values or map strings to enums. Durations and dates are stored in whole seconds,
 * so setters divide by 1000 and getters multiply back, losing sub-second precision. Thumbnail URLs
 * use the same custom scheme that MediaItem uses for paths.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata extends JsonModel {
    private static final String TAG10 = MediaMetadata.class.getSimpleName();
    private String cachedThumbUrl;

    /**
     * Used when a MediaItem has no "tags" object, so callers can read fields without null checks.
     */
    public static MediaMetadata createEmpty() {
        return new MediaMetadata(new JSONObject());
    }

    public MediaMetadata(JSONObject jSONObject) {
        super(jSONObject);
    }

    public final void setName(String str) {
        super.put("name", str);
    }

    public final void setThumbPath(String str) {
        super.put("thumbPath", str);
    }

    public final void setRefPath(String str) {
        super.put("refPath", str);
    }

    public final void setTitle(String str) {
        super.put("title", str);
    }

    public final void setArtist(String str) {
        super.put("artist", str);
    }

    public final void setAlbumTitle(String str) {
        super.put("albumTitle", str);
    }

    /**
     * An empty or missing albumArtist falls back to albumTitle, which can itself be null.
     */
    public final String getAlbumArtistOrTitle() {
        String string = getString("albumArtist");
        return TextUtils.isEmpty(string) ? getString("albumTitle") : string;
    }

    public final void setAlbumArtist(String str) {
        super.put("albumArtist", str);
    }

    public final long getDurationMillis() {
        return getLong("duration") * 1000;
    }

    /**
     * For example, 125999 ms is stored as 125 seconds; a null argument throws NullPointerException
     * on unboxing.
     */
    public final void setDuration(Long l) {
        super.put("duration", Long.valueOf(l.longValue() / 1000));
    }

    public final void setResolutionX(Integer num) {
        super.put("resolutionX", num);
    }

    public final void setResolutionY(Integer num) {
        super.put("resolutionY", num);
    }

    public final void setOrientation(Integer num) {
        super.put("orientation", num);
    }

    public final long getTakenDateMillis() {
        return getLong("takenDate") * 1000;
    }

    /**
     * Besides the seconds value, this stores year, month and day using the default calendar and
     * time zone. Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, and one is added
     * because MONTH counts from zero.
     */
    public final void setTakenDate(Long l) {
        super.put("takenDate", Long.valueOf(l.longValue() / 1000));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(l.longValue());
        super.put("year", Integer.valueOf(calendar.get(1)));
        super.put("month", Integer.valueOf(calendar.get(2) + 1));
        super.put("day", Integer.valueOf(calendar.get(5)));
    }

    public final void setFilePath(String str) {
        super.put("filePath", str);
    }

    /**
     * Throws when "playlistType" is missing or not recognised.
     */
    public final PlaylistType getPlaylistType() {
        return PlaylistType.fromString(getString("playlistType"));
    }

    /**
     * Returns null when the array is absent; an element that cannot be read as a string leaves a
     * null slot at its index rather than shortening the result.
     */
    public final String[] getMediaList() {
        JSONArray jSONArray = getJsonArray("mediaList");
        if (jSONArray == null) {
            Log.w(TAG10, "getMediaList but null.");
            return null;
        }
        String[] strArr = new String[jSONArray.length()];
        for (int i = 0; i < strArr.length; i++) {
            try {
                strArr[i] = jSONArray.getString(i);
            } catch (JSONException e) {
                Log.w(TAG10, "array.getString[" + i + "] failed", e);
            }
        }
        return strArr;
    }

    /**
     * Follows the same rule as MediaItem.getUrl, built from "thumbPath".
     */
    public final String getThumbnailUrl() {
        if (!TextUtils.isEmpty(this.cachedThumbUrl)) {
            return this.cachedThumbUrl;
        }
        if (TextUtils.isEmpty(getString("thumbPath"))) {
            return null;
        }
        return "http-cld://" + getString("thumbPath");
    }

    public final void setChildCount(int i) {
        super.put("childCount", Integer.valueOf(i));
    }
}
