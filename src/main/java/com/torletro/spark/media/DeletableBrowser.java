package com.torletro.spark.media;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.browse.BrowseNode;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Container2;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Resource;
import com.torletro.util.Logger;
import com.torletro.util.MediaStoreUtils;

/**
 * Browse node whose selected media items can be deleted
 * from MediaStore and from the file system.
 */
public abstract class DeletableBrowser extends BrowseNode
{
    /**
     * Parent browser that supplies both the lookup query and the ContentResolver used for the
     * change notification.
     */
    final MediaBrowser browser;

    public DeletableBrowser(MediaBrowser parent, String rootId,
            String parentId)
    {
        super(rootId, parentId);
        this.browser = parent;
    }

    public DeletableBrowser(MediaBrowser parent, String parentId)
    {
        super("localmedia", parentId);
        this.browser = parent;
    }

    @Override
    public final Container2 createContainer(String title)
    {
        return new Container2(this.objectId, title, this.parentId);
    }

    @Override
    public final void browseSorted(BrowseRequest req, JSONArray selected, BrowseResult result)
    {
        // A missing or empty relative path makes the call do nothing, and no notification is sent.
        if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
            return;
        }
        for (int i = 0; i < selected.length(); i++) {

            String itemId = null;
            try {
                itemId = selected.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            // Keeps only the text after the last underscore, so "audio_42" becomes "42"; an id
            // with no underscore is used whole.
            itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
            String[] selectionArgs = new String[] {
                itemId
            };

            BrowseResult queryResult = new BrowseResult();
            this.browser.queryMedia("_id=?", selectionArgs, null, req, queryResult);
            if (queryResult.totalMatches == 0) // do not exist in device
                continue;

            // Remove entry in MediaStore
            ContentProviderAccessor cpa = ContentProviderAccessor.getInstance();
            // The MediaStore row is deleted before the file path is read from the earlier query
            // result, so an item whose resource has no filepath loses its row but keeps its file.
            cpa.delete(MediaStoreUtils.FILES_URI, "_id=?", selectionArgs);

            Item item = (Item) queryResult.getItem(0);
            Resource res = item.metadata.getFirstResource();
            String filepath = res.getValue("filepath");
            if (filepath == null)
                continue;

            // Remove file from filesystem
            File del = new File(filepath);
            try {
                Logger.log("d", MediaBrowser.TAG, "To delete file " + filepath);
                // File.delete reports failure by returning false rather than throwing, so that
                // case is only logged and the loop moves on to the next id.
                if (!del.delete()) {
                    Logger.log("w", MediaBrowser.TAG, "Failed to delete file " + filepath);
                }
            } catch (SecurityException se) {
                Logger.log("w", MediaBrowser.TAG,
                        "Security Exception thrown when deleting file " + filepath);
            }
        }
        ContentResolver cr = this.browser.resolver;
        cr.notifyChange(Uri.parse("content://media"), null);
    }

}
