/*
 * Builds browse Metadata with one Resource for a media entry, either from a MediaStore cursor row
 * or from a TrackRecord. The cursor form relies on the two-argument constructor, which looks up
 * every column position once by name so that buildFromCursor can be called for each row; optional
 * columns that are missing stay at -1 and are skipped. Both builders fill the same core fields: a
 * content URI under the external files table, a URL made of the browser's prefix plus the id, a
 * DLNA protocol string from the MIME type, and a duration as hh:mm:ss.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.spark.browse.Metadata;
import com.torletro.spark.browse.Resource;
import com.torletro.util.DlnaProfile;

public final class MetadataBuilder
{
    /**
     * Supplies getUpnpClass and getUrlPrefix for every entry built.
     */
    final MediaBrowser browser;
    int idIndex;
    int titleIndex;
    int bucketIndex;
    int descriptionIndex;
    int dataIndex;
    int sizeIndex;
    int mimeIndex;
    int orientationIndex;
    int dateTakenIndex;
    int durationIndex;
    int resolutionIndex;
    int artistIndex;
    int albumIdIndex;
    int extraIndex;
    int trackIndex;

    /**
     * Leaves every column index at -1; buildFromCursor reads its required columns without an index
     * check, so it depends on the indexes set by the cursor constructor.
     */
    public MetadataBuilder(MediaBrowser b)
    {
        this.browser = b;
        this.idIndex = -1;
        this.titleIndex = -1;
        this.bucketIndex = -1;
        this.descriptionIndex = -1;
        this.dataIndex = -1;
        this.sizeIndex = -1;
        this.mimeIndex = -1;
        this.orientationIndex = -1;
        this.dateTakenIndex = -1;
        this.durationIndex = -1;
        this.resolutionIndex = -1;
        this.artistIndex = -1;
        this.albumIdIndex = -1;
        this.extraIndex = -1;
        this.trackIndex = -1;
    }

    public MetadataBuilder(MediaBrowser b, Cursor cursor)
    {
        this.browser = b;
        this.idIndex = -1;
        this.titleIndex = -1;
        this.bucketIndex = -1;
        this.descriptionIndex = -1;
        this.dataIndex = -1;
        this.sizeIndex = -1;
        this.mimeIndex = -1;
        this.orientationIndex = -1;
        this.dateTakenIndex = -1;
        this.durationIndex = -1;
        this.resolutionIndex = -1;
        this.artistIndex = -1;
        this.albumIdIndex = -1;
        this.extraIndex = -1;
        this.trackIndex = -1;

        this.idIndex = cursor.getColumnIndex("_id");
        this.titleIndex = cursor.getColumnIndex("title");
        this.dataIndex = cursor.getColumnIndex("_data");
        this.sizeIndex = cursor.getColumnIndex("_size");
        this.mimeIndex = cursor.getColumnIndex("mime_type");

        // The bucket column falls back to album when bucket_display_name is absent, and the
        // description falls back to _display_name in the same way.
        this.bucketIndex = cursor.getColumnIndex("bucket_display_name");
        if (this.bucketIndex < 0)
            this.bucketIndex = cursor.getColumnIndex("album");

        this.descriptionIndex = cursor.getColumnIndex("description");
        if (this.descriptionIndex < 0)
            this.descriptionIndex = cursor.getColumnIndex("_display_name");

        this.orientationIndex = cursor.getColumnIndex("orientation");
        this.resolutionIndex = cursor.getColumnIndex("resolution");
        this.durationIndex = cursor.getColumnIndex("duration");

        this.albumIdIndex = cursor.getColumnIndex("album_id");
        this.artistIndex = cursor.getColumnIndex("artist");

        // Date taken comes only from a column named fmDateTaken, so dates are left out unless the
        // query projects that column.
        this.dateTakenIndex = cursor.getColumnIndex("fmDateTaken");

        this.trackIndex = cursor.getColumnIndex("track");
    }

    public final Metadata buildFromCursor(Cursor cursor)
    {
        Metadata md = new Metadata();
        Resource res = new Resource();

        // These seven columns are required: they are read without the index checks that guard the
        // optional ones below.
        String id = cursor.getString(this.idIndex);
        String title = cursor.getString(this.titleIndex);
        String album = cursor.getString(this.bucketIndex);
        String desc = cursor.getString(this.descriptionIndex);
        String data = cursor.getString(this.dataIndex);
        String mime = cursor.getString(this.mimeIndex);
        String size = cursor.getString(this.sizeIndex);

        if (this.orientationIndex >= 0)
            res.setValue("orientation", cursor.getString(this.orientationIndex));
        if (this.resolutionIndex >= 0)
            res.setValue("resolution", cursor.getString(this.resolutionIndex));

        if (this.durationIndex >= 0) {
            // A null or "0" duration is read from the file with readDuration, which yields "0" for
            // anything but .ape and .wma, so such items show "00:00:00"; a stored "65000" becomes
            // "00:01:05".
            if ((cursor.getString(this.durationIndex) == null)
                    || (cursor.getString(this.durationIndex).equals("0"))) {
                res.setValue("duration",
                        MediaBrowser.isRootId(MediaBrowser.readDuration(data)));
            } else {
                res.setValue("duration",
                        MediaBrowser.isRootId(cursor.getString(this.durationIndex)));
            }
        }

        if (this.dateTakenIndex >= 0) {
            String value = cursor.getString(this.dateTakenIndex);
            // A null or empty date falls back to date_modified from the same row.
            if ((value == null) || value.isEmpty())
                value = cursor.getString(cursor.getColumnIndex("date_modified"));
            res.setValue("dateTaken", value);
        }

        if (this.artistIndex >= 0) {
            md.setProperty("artist", cursor.getString(this.artistIndex));
        }
        if (this.albumIdIndex >= 0) {
            md.setProperty("albumId", cursor.getString(this.albumIdIndex));
        }
        if (this.trackIndex >= 0) {
            md.setProperty("songTrackID", cursor.getString(this.trackIndex));
        }

        String select = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"),
                id).toString();
        Log.i(MediaBrowser.TAG, "configureMetadata content uri = " + select);

        md.setProperty("filePath", data);
        md.setProperty("title", title);
        md.setProperty("description", desc + " content uri: " + select);
        md.setProperty("album", album);
        md.setProperty("upnpclass", this.browser.getUpnpClass());

        res.setValue("size", size);
        res.setValue("url", this.browser.getUrlPrefix() + id);
        res.setValue("localurl", select);
        res.setValue("filepath", data);
        res.setValue("mimetype", mime);
        res.setValue("protocolInfo", DlnaProfile.buildProtocolInfo(mime));

        md.addResource(res);

        return md;
    }

    public final Metadata buildFromRecord(TrackRecord record)
    {
        Metadata md = new Metadata();
        Resource res = new Resource();

        String id = record.id;
        String title = record.title;
        String album = record.album;
        String data = record.filePath;
        String mime = record.mimeType;
        String size = record.size;

        // Unlike the cursor form, a missing duration is written back into the record, so a later
        // call on the same record skips readDuration.
        if ((record.duration == null) || (record.duration.equals("0"))) {
            record.duration = MediaBrowser.readDuration(data);
        }
        res.setValue("duration", MediaBrowser.isRootId(record.duration));

        md.setProperty("artist", record.artist);
        md.setProperty("albumId", record.albumId);
        md.setProperty("songTrackID", record.songTrackId);

        String select = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"),
                id).toString();
        Log.i(MediaBrowser.TAG, "configureMetadata content uri = " + select);

        md.setProperty("filePath", data);
        md.setProperty("title", title);
        // The record form has no description column, so the description holds only the content URI
        // text.
        md.setProperty("description", " content uri: " + select);
        md.setProperty("album", album);
        md.setProperty("upnpclass", this.browser.getUpnpClass());

        res.setValue("size", size);
        res.setValue("url", this.browser.getUrlPrefix() + id);

        res.setValue("localurl", select);
        res.setValue("filepath", data);
        res.setValue("mimetype", mime);

        res.setValue("protocolInfo", DlnaProfile.buildProtocolInfo(mime));

        md.addResource(res);

        return md;
    }

    /**
     * Returns bare metadata with title, album and artist only, with no resource.
     */
    public static Metadata buildMetadata(String title, String album, String artist)
    {
        Metadata md = new Metadata();
        md.setProperty("title", title);
        md.setProperty("album", album);
        md.setProperty("artist", artist);

        return md;
    }
}
