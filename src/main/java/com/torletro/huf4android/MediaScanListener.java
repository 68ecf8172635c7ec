/*
 * Receives media scanner events for DisplayUtils. For each completed scan it pulls a future
 * date-taken back to the current time, finds a thumbnail path, and reports path, content URI and
 * thumbnail path to the pending script callback as a JSON object string. It reads the owner's host
 * and scanCallback directly and clears scanCallback after reporting, so each scanMedia request is
 * answered at most once.
 */
package com.torletro.huf4android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.Logger;

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
	final DisplayUtils owner;
	
	MediaScanListener(DisplayUtils owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onMediaScannerConnected() {
        Logger.log("d", DisplayUtils.logTag, "Connected to Media Scanner Service");
	}
	
	@Override
	public final void onScanCompleted(final String path, Uri uri) {
        Logger.log("d", DisplayUtils.logTag, "Scanned file= " + path);
        Logger.log("d", DisplayUtils.logTag, "Scanned URI= " + uri);
        // A null URI means the scanner did not insert the file; nothing is reported and the
        // callback stays pending.
        if (uri == null)
            return;
        // Only image-store URIs get the date check; other URIs still go on to the thumbnail
        // lookup.
        if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            String[] projection = {MediaStore.Images.Media.DATE_TAKEN};
            Cursor cursor = App.getAppContext().getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null)
                return;
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            long now = System.currentTimeMillis();
            if (cursor.moveToFirst()) {
                long taken = cursor.getLong(dateColumn);
                // A date taken later than now is replaced by the current time.
                if (taken > now) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATE_TAKEN, now);
                    App.getAppContext().getContentResolver().update(uri, values, null, null);
                    Logger.log("d", DisplayUtils.logTag, "Updated dateTaken " + taken + " -> " + now);
                }
            }
            cursor.close();
        }

		// parseId reads the trailing numeric segment of the content URI, which keys the thumbnail
		// query.
		long imgId = ContentUris.parseId(uri);
        ContentResolver contentResolver = App.getAppContext().getContentResolver();
		String[] thumbnailProjection = {MediaStore.Images.Thumbnails.DATA};
		String thumbnailPath;
        try {
			Cursor thumbnailCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailProjection, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imgId, null, null);
			// With no thumbnail row in the store, ThumbnailCache supplies a micro-kind thumbnail
			// path instead.
			if (thumbnailCursor == null || !thumbnailCursor.moveToFirst()) {
				thumbnailPath = ThumbnailCache.getThumbnail(contentResolver, imgId, path, MediaStore.Images.Thumbnails.MICRO_KIND);
			} else
				thumbnailPath = thumbnailCursor.getString(0);
			if (thumbnailCursor != null)
				thumbnailCursor.close();
        } catch (Exception e) {
			e.printStackTrace();
			// On any failure the path becomes empty so the callback still fires.
			thumbnailPath = "";
		}
        // host is null after release, and scanCallback is null once answered or never requested.
        if (owner.host != null && owner.scanCallback != null) {
			StringBuilder sb = new StringBuilder( 1024 );
			// Produces {"path":...,"uri":...,"albumArtURI":...}, with a null thumbnail path
			// written as an empty string.
			sb.append( "{\"path\":\"" ).append( path ).append( "\"," );
			sb.append( "\"uri\":\"" ).append( uri.toString() ).append( "\"," );
			sb.append( "\"albumArtURI\":\"" ).append( thumbnailPath == null ? "" : thumbnailPath ).append( "\"}" );
			owner.host.CallJSFunction(owner.scanCallback, new String[] { sb.toString() } );
			owner.scanCallback = null;
       }
       
	}
}
