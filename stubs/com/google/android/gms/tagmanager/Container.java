// Stand-in for Tag Manager's Container: the key/value pairs of a container. Missing keys read as
// "" and false, as in Tag Manager.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public final class Container {
    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }
}
