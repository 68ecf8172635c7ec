/*
 * Base for the model classes: it holds one mutable JSONObject and offers lenient getters that turn
 * missing or mistyped fields into false, 0 or null instead of exceptions. A package-private put
 * serves as the subclasses' setter. Only getString and getInt accept dotted paths into nested
 * objects; the other getters read top-level keys only.
 */
package com.torletro.mediacloud.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
    private static final String TAG = JsonModel.class.getSimpleName();
    /**
     * Subclasses such as ItemList and MediaItem build their child objects from this in their
     * constructors, so assigning a new object later does not rebuild them.
     */
    public JSONObject json;

    protected JsonModel() {
        this(new JSONObject());
    }

    public JsonModel(JSONObject json) {
        this.json = json;
    }

    public final boolean getBoolean(String str) {
        try {
            return this.json.getBoolean(str);
        } catch (JSONException unused) {
            return false;
        }
    }

    public final String getString(String str) {
        return lookupString(str.split("\\."));
    }

    /**
     * Walks every segment but the last as a nested object, then reads the last as a string. For
     * example, "tags.title" reads json.tags.title, and any missing level returns null.
     */
    private String lookupString(String... strArr) {
        int i = 0;
        try {
            JSONObject jSONObject = this.json;
            while (i < strArr.length - 1 && jSONObject != null) {
                jSONObject = jSONObject.getJSONObject(strArr[i]);
                i++;
            }
            if (jSONObject != null) {
                return jSONObject.getString(strArr[i]);
            }
            return null;
        } catch (JSONException unused) {
            return null;
        }
    }

    public final int getInt(String str) {
        return lookupInt(str.split("\\."));
    }

    private int lookupInt(String... strArr) {
        try {
            JSONObject jSONObject = this.json;
            int i = 0;
            while (i < strArr.length - 1 && jSONObject != null) {
                jSONObject = jSONObject.getJSONObject(strArr[i]);
                i++;
            }
            if (jSONObject != null) {
                return jSONObject.getInt(strArr[i]);
            }
            return 0;
        } catch (JSONException unused) {
            return 0;
        }
    }

    public final long getLong(String str) {
        try {
            return this.json.getLong(str);
        } catch (JSONException unused) {
            return 0;
        }
    }

    protected final JSONObject getJsonObject(String str) {
        try {
            return this.json.getJSONObject(str);
        } catch (JSONException unused) {
            return null;
        }
    }

    protected final JSONArray getJsonArray(String str) {
        try {
            return this.json.getJSONArray(str);
        } catch (JSONException unused) {
            return null;
        }
    }

    /**
     * A JSONException from put is swallowed, so the write is silently skipped; with the org.json
     * API, a null value removes the key.
     */
    final void put(String str, Object obj) {
        try {
            this.json.put(str, obj);
        } catch (JSONException unused) {
        }
    }
}
