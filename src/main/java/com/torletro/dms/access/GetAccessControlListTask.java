/*
 * Runnable that reads the access list from the shared static accessManager and reports it through
 * the owner's bridge under the label "getAccessControlList". Each list entry becomes a two-key
 * map, with the entry under "mac" and "isAllow" set to "true", and is appended to the "AccessList"
 * array of a JSON object. When accessManager is null, an empty second element is sent instead, so
 * the callback is reported once on either path.
 */
package com.torletro.dms.access;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonObject;
import com.torletro.dms.spark.util.Logger;

import java.util.HashMap;
import java.util.Map;

final class GetAccessControlListTask
        implements Runnable
{
    final UpnpMediaServerManager owner;
    String callbackName;

    public GetAccessControlListTask(UpnpMediaServerManager paramUpnpMediaServerManager, String paramString)
    {
        this.owner = paramUpnpMediaServerManager;
        this.callbackName = paramString;
    }

    @Override
    public final void run()
    {
        if (UpnpMediaServerManager.accessManager == null)
        {
            Logger.info("UPnPMediaServer", "[getAccessControlList] m_AccessManager is NULL!");
            String[] arrayOfString2 = new String[2];
            arrayOfString2[0] = "getAccessControlList";
            arrayOfString2[1] = "";
            this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString2);
            return;
        }
        JsonObject localJsonObject = new JsonObject();
        String[] arrayOfString1;
        int i;
        String str;
        try
        {
            // A null list leaves the object without an "AccessList" key, and that object is still
            // sent below.
            arrayOfString1 = UpnpMediaServerManager.accessManager.getAccessList();
            if (arrayOfString1 != null)
                for (i = 0; i < arrayOfString1.length; i++)
                {
                    str = arrayOfString1[i];
                    Map localMap = new HashMap(2);
                    localMap.put("mac", str);
                    localMap.put("isAllow", "true");
                    localJsonObject.addToArray("AccessList", localMap);
                }
        }
        catch (JsonException localJsonException)
        {
            // A JsonException stops the loop, but the entries added before it are still sent
            // below.
            Logger.info("UPnPMediaServer", "[getAccessControlList] " + localJsonException.getMessage());
        }
        String[] arrayOfString2 = new String[2];
        arrayOfString2[0] = "getAccessControlList";
        arrayOfString2[1] = localJsonObject.toString();
        this.owner.bridge.AddJSFunction(this.callbackName, arrayOfString2);
    }
}
