/*
 * Parses one list entry from a JSON object string into public fields read by the video list view
 * and adapter. Each key is read through a helper that returns null, 0 or false when the key is
 * missing or of the wrong type, so one bad key never aborts the parse. A JSONException from
 * building the JSONObject stops parsing and leaves initialized false.
 */
package com.torletro.browser;

import com.torletro.media.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem
{
  public int order = -1;
  public String itemId = "";
  public String title = "";
  public String thumbPath = "";
  public String filePath = "";
  public MediaSource mediaSource = null;
  public int estimatedSize = 0;
  public boolean transcodingByDdms = false;
  public int childCount = 0;
  public String duration = "";

  public boolean initialized = false;
  public boolean selected = false;
  public int     folderCount = 0;
  public String  type = "";
  public boolean isVideoFile = false;

  public MediaItem()
  {
    initialized = true;
  }

  /**
   * When photoItem equals "" no parsing happens and initialized stays false.
   */
  public MediaItem(String photoItem)
  {
    if (!photoItem.equals(""))
    {
      try
      {
        final JSONObject json = new JSONObject(photoItem);
        // String fields become null, not "", when their key is missing.
        itemId = getJsonString(json, "itemId");
        title = getJsonString(json, "title");
        thumbPath = getJsonString(json, "thumbPath");
        filePath = getJsonString(json, "filePath");
        mediaSource = MediaSource.fromValue(getJsonString(json, "mediaSource"));
        estimatedSize = getJsonInt(json, "estimatedSize");
        transcodingByDdms = getJsonBoolean(json, "isTranscodingByPDVDDMS");
        childCount = getJsonInt(json, "childCount");
        duration = getJsonString(json, "duration");
        selected = false;
        folderCount = getJsonInt(json, "folderCount");
        // A missing type falls back to "unknown".
        type = getJsonString(json, "type") == null ? "unknown" : getJsonString(json, "type");
        // isVideoFile is true only for the type "video_file".
        isVideoFile = type != null ? type.equals("video_file") : false;
        initialized = true;
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  private static String getJsonString(JSONObject json, String name)
  {
    try
    {
      return json.getString(name);
    }
    catch (JSONException e)
    {
    }
    return null;
  }

  private static int getJsonInt(JSONObject json, String name)
  {
    try
    {
      return json.getInt(name);
    }
    catch (JSONException e)
    {
    }
    return 0;
  }

  private static boolean getJsonBoolean(JSONObject json, String name)
  {
    try
    {
      return json.getBoolean(name);
    }
    catch (JSONException e)
    {
    }
    return false;
  }
}
