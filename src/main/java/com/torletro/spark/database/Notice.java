/*
 * Holds one notice built from a JSONObject: the fields are copied once into finals, and the source
 * object is kept as well.
 */
package com.torletro.spark.database;

import org.json.JSONException;
import org.json.JSONObject;

public final class Notice
{
    /**
     * A missing key or an unconvertible value makes getLong or getString throw JSONException, so
     * no Notice is built.
     */
    public Notice(JSONObject data) throws JSONException
    {
        json      = data;
        nid       = data.getLong("nid");
        shortDesc = data.getString("shortdesc");
        desc      = data.getString("desc");
        noticeDate = data.getString("noticedate");
        thumbnail = data.getString("thumbnail");
        actionName = data.getString("actionname");
        actionUrl = data.getString("actionurl");
    }
    
    final JSONObject json;
    
    public final String shortDesc;
    
    /** The notice description */
    public final String desc;
    private final String thumbnail;
    
    public final String actionName;
    public final String actionUrl;
    public final long nid;
    public final String noticeDate;
}
