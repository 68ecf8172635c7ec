/*
 * Answers a send-to query on its own thread. It resolves which activities accept ACTION_SEND, or
 * ACTION_SEND_MULTIPLE when more than one item is to be sent, for the given MIME type. The
 * activities are sorted by display name, and each one's label, cached icon path, package and class
 * are written into a hand-built JSON string. The string is passed to the callback together with
 * the ticket.
 */
package com.torletro.spark.browse2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.torletro.spark.icon.IconCache;
import com.torletro.util.Logger;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class SendToListThread extends Thread {
    final BrowseService owner;
    final String mimetype;
    final String count;
    final String ticket;
    final String callbackName;

    SendToListThread(BrowseService parent, String mimetype, String count, String ticket,
            String callbackName) {
        this.owner = parent;
        this.mimetype = mimetype;
        this.count = count;
        this.ticket = ticket;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        String params[] = new String[1];
        IconCache common = new IconCache(owner.hufHost);
        
        String mimeType = mimetype;
        // A non-numeric count throws NumberFormatException out of run, so no callback is sent.
        int mediaCount = Integer.valueOf(count);
        String sessionId = ticket;
        
        Logger.log("d", IconCache.TAG, "queryIntentActivities mimetype=" + mimeType + 
                " mediaCount=" + mediaCount + " ticket=" + sessionId);
        Intent intent = new Intent();
        intent.setType(mimeType);

        if (mediaCount > 1) { // Send multiple files
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else { // Send only one file
            intent.setAction(Intent.ACTION_SEND);
        }
        List<ResolveInfo> activities = common.packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Sorting by display label gives JavaScript the list in the order it is shown to the user.
        Collections.sort(activities,
                new ResolveInfo.DisplayNameComparator(common.packageManager));

        StringBuilder sb = new StringBuilder(1024);
        sb.append("{").append("\"ticket\":\"").append(sessionId).append("\",");
        sb.append("\"launchables\":[ ");
        Iterator<ResolveInfo> actsIterator = activities.iterator();
        while (actsIterator.hasNext()) {
            ResolveInfo info2 = actsIterator.next();
            ActivityInfo aInfo = info2.activityInfo;
            String mainLabel = info2.loadLabel(common.packageManager).toString();
            // Label and icon path go through JSONObject.quote, which adds the quotes and escapes
            // the text; the ticket, package and class names are appended between literal quotes
            // without escaping.
            sb.append("{").append("\"label\":").append(JSONObject.quote(mainLabel)).append(",");
            String iconPath = common.getIconPath(info2, mainLabel);
            sb.append("\"icon\":").append(JSONObject.quote(iconPath)).append(",");
            sb.append("\"packageName\":\"").append(aInfo.packageName).append("\",");
            sb.append("\"className\":\"").append(aInfo.name).append("\"}");
            sb.append(",");
        }
        // Replaces the trailing comma, or the space of an empty list.
        sb.replace(sb.length() - 1, sb.length(), "]}");
        Logger.log("d", IconCache.TAG, sb.toString());
        params[0] = sb.toString();
        owner.hufHost.CallJSFunction(callbackName, params);
    }
}
