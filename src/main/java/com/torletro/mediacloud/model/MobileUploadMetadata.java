/*
 * Builds the metadata entry used for mobile uploads: create returns an object over fresh JSON
 * whose only field is the name "Mobile Upload".
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public class MobileUploadMetadata extends MediaMetadata {
    private static final String TAG11;

    /**
     * Private, so outside callers can obtain an instance only through create.
     */
    private MobileUploadMetadata(JSONObject jsonObject) {
        super(jsonObject);
    }

    public static final MobileUploadMetadata create() {
        MobileUploadMetadata mobileUploadMetadata = new MobileUploadMetadata(new JSONObject());
        MobileUploadMetadata.createEmpty();
        mobileUploadMetadata.put("name", "Mobile Upload");
        return mobileUploadMetadata;
    }

    static {
        TAG11 = MobileUploadMetadata.class.getSimpleName();
    }
}
