/*
 * Fills a browse result with entries of the parent media browser picked at random that have album
 * art. For object ids containing "music" it runs the browser's own base query, falling back to
 * every _id of the content table when that query matches nothing; other ids read only _id. Rows
 * are picked at random positions, and each kept row becomes an Item whose albumArtURI comes from
 * the browser's getAlbumArt.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.util.AlbumArtUtils;
import com.torletro.util.Logger;

import java.util.Date;
import java.util.Random;

/**
 * Returns randomly picked items of a media browser that have album art.
 */

public final class RandomBrowser extends DeletableBrowser
{
    /**
     * Same object as the inherited browser field, kept under a second name.
     */
    final MediaBrowser browser2;
    public RandomBrowser(MediaBrowser paren, String id)
    {
        super(paren, id);
        this.browser2 = paren;
    }

    @Override
    public final void browse2(BrowseRequest req, BrowseResult result)
    {
        result.callerId = req.objectId;
        // The flag is set on req itself, so the caller's request object is changed as well.
        req.recursive = true;

        Cursor cursor = null;

        int dataIndex = -1;
        int idIndex = 0;

        if (req.objectId.indexOf("music") >= 0) {
            String[] projection = this.browser2.getProjection();
            String selection = this.browser2.getSelection();
            try {
                cursor = ContentProviderAccessor.getInstance().query(
                        this.browser2.getBaseUri(), projection, selection, null,
                        null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SecurityException se) {
                Logger.log("w", MediaBrowser.TAG, "browse() " + se.getMessage());
            }
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // Nothing matched the selection, fall back to all item ids.
                    cursor.close();
                    String[] ALTERNATIVE_PROJECTION = new String[] {
                            MediaStore.Video.Media._ID
                    };
                    cursor = ContentProviderAccessor.getInstance().query(
                            this.browser2.getContentUri(), ALTERNATIVE_PROJECTION, null, null, null);
                } else {
                    // With a non-empty base query the id is read from the browser's bucket column
                    // and the data path from its data column; in the fallback case idIndex stays 0
                    // and dataIndex stays -1, so only _id is read and dataPath stays null.
                    idIndex = cursor.getColumnIndex(this.browser2.getBucketColumn());
                    dataIndex = cursor.getColumnIndex(this.browser2.getDataColumn());
                }
            }
        } else {
            String[] projection = new String[] {
                MediaStore.Video.Media._ID
            };
            try {
                cursor = ContentProviderAccessor.getInstance().query(
                        this.browser2.getContentUri(), projection, null, null, null);
            } catch (SecurityException se) {
                Logger.log("w", MediaBrowser.TAG, "browse() " + se.getMessage());
            }
        }

        // No cursor or no rows gives zero matches and an empty result.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            result.totalMatches = 0;
            if (cursor != null)
                cursor.close();
            return;
        }

        int itemSize = cursor.getCount();
        int failedCount = 0;
        // Seeded with the current time; positions are drawn independently, so one row can be
        // picked more than once.
        Random r = new Random((new Date()).getTime());
        // i advances only when an item is added, so the loop runs until requestedCount items are
        // found or the miss limit ends it.
        for (int i = 0; i < req.requestedCount;) {
            cursor.moveToPosition(r.nextInt(itemSize));

            Metadata md = new Metadata();
            long id = cursor.getLong(idIndex);

            String dataPath = null;
            if (dataIndex >= 0) {
                dataPath = cursor.getString(dataIndex);
            }

            if (req.objectId.indexOf("music") >= 0) {
                // skip items without album art
                android.net.Uri test = AlbumArtUtils.getAlbumArtUri(this.browser2.resolver, 0L, id);
                // failedCount is shared by both checks and never reset: after the third miss the
                // next pick breaks out even if it would succeed. For example, with requestedCount
                // 5 and misses on picks 2, 4 and 5, only picks 1 and 3 are added.
                if ((test == null) && (failedCount < 3)) {
                    failedCount++;
                    continue;
                }
                if (failedCount >= 3)
                    break;
            }
            String albumArtUri = this.browser2.getAlbumArt(req, result, id, dataPath);
            if (((albumArtUri == null) || (albumArtUri.length() == 0)) && (failedCount < 3)) {
                failedCount++;
                continue;
            }
            if (failedCount >= 3)
                break;
            Logger.log("d", MediaBrowser.TAG, "HomeHandler::browse:[" + req.objectId + "] data:["
                            + dataPath + "] albumArt:[" + albumArtUri + "]");
            md.setProperty("albumArtURI", albumArtUri);
            md.setProperty("upnpclass", this.browser2.getUpnpClass());
            String itemId = String.valueOf(id);
            // Each item's id is its MediaStore id and its parent is the request's relative path.
            Item it = new Item(itemId, req.relativePath, md);
            result.addItem(it);
            i++;
        }
        cursor.close();
        // totalMatches is the number of candidate rows, not the number of items returned.
        result.totalMatches = itemSize;
    }
}
