/*
 * Copies one cursor row of media metadata into ContentValues keyed by the files table's column
 * names. The constructor looks up each column position once, and fillValues reads the cursor's
 * current row through those positions, so both calls must see the same column layout. Each field
 * is guarded by its index and an isNull check, so an absent or null column leaves its key
 * untouched. media_type can be derived from the MIME type, and width and height from the
 * resolution string.
 */
package com.torletro.mediadb;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import com.torletro.util.MediaStoreUtils;
import com.torletro.util.MediaUtils;

public final class MediaCursorMapper {
	/**
	 * Each index defaults to -1, the value getColumnIndex returns for a column the cursor lacks,
	 * and fillValues skips any field whose index is below 0.
	 */
	int idIndex = -1;
	int titleIndex = -1;
	int bucketNameIndex = -1;
	int descriptionIndex = -1;
	int dataIndex = -1;
	int sizeIndex = -1;
	int mimeTypeIndex = -1;
	int orientationIndex = -1;
	int fmDateTakenIndex = -1;
	int durationIndex = -1;
	int resolutionIndex = -1;
	int artistIndex = -1;
	int albumIdIndex = -1;
	int trackIndex = -1;
	int parentIndex = -1;
	int dateAddedIndex = -1;
	int dateModifiedIndex = -1;
	int displayNameIndex = -1;
	int dateTakenIndex = -1;
	int bucketIdIndex = -1;
	int artistIdIndex = -1;
	int yearIndex = -1;
	int isMusicIndex = -1;
	int albumArtistIndex = -1;
	int albumIndex = -1;
	int mediaTypeIndex = -1;
	int widthIndex = -1;
	int heightIndex = -1;
	int storageIdIndex = -1;

	public MediaCursorMapper(Cursor cursor) {
		this.idIndex = cursor.getColumnIndex("_id");
		this.titleIndex = cursor.getColumnIndex("title");
		this.dataIndex = cursor.getColumnIndex("_data");
		this.sizeIndex = cursor.getColumnIndex("_size");
		this.mimeTypeIndex = cursor.getColumnIndex("mime_type");
        this.bucketNameIndex = cursor.getColumnIndex("bucket_display_name");
		// A cursor without bucket_display_name falls back to album, so album text can end up
		// stored as bucket_display_name.
		if (this.bucketNameIndex < 0)
			this.bucketNameIndex = cursor.getColumnIndex("album");
		this.descriptionIndex = cursor.getColumnIndex("description");
		// In the same way, description falls back to _display_name when the cursor has no
		// description column.
		if (this.descriptionIndex < 0)
			this.descriptionIndex = cursor.getColumnIndex("_display_name");
		this.orientationIndex = cursor.getColumnIndex("orientation");
		this.resolutionIndex = cursor.getColumnIndex("resolution");
		this.durationIndex = cursor.getColumnIndex("duration");
		this.albumIdIndex = cursor.getColumnIndex("album_id");
		this.artistIndex = cursor.getColumnIndex("artist");
		this.fmDateTakenIndex = cursor.getColumnIndex("fmDateTaken");
		this.trackIndex = cursor.getColumnIndex("track");
		this.dateAddedIndex = cursor.getColumnIndex("date_added");
		this.dateModifiedIndex = cursor.getColumnIndex("date_modified");
		this.parentIndex = cursor.getColumnIndex("parent");
		this.displayNameIndex = cursor.getColumnIndex("_display_name");
		this.dateTakenIndex = cursor.getColumnIndex("datetaken");
		this.bucketIdIndex = cursor.getColumnIndex("bucket_id");
		this.artistIdIndex = cursor.getColumnIndex("artist_id");
		this.yearIndex = cursor.getColumnIndex("year");
		this.isMusicIndex = cursor.getColumnIndex("is_music");
		this.albumArtistIndex = cursor.getColumnIndex("album_artist");
		this.albumIndex = cursor.getColumnIndex("album");
		this.mediaTypeIndex = cursor.getColumnIndex("media_type");
		// width and height are only looked up on API 16 and later. On earlier versions both
		// indexes stay -1, and fillValues may then derive them from resolution.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.widthIndex = cursor.getColumnIndex("width");
			this.heightIndex = cursor.getColumnIndex("height");
		}
		this.storageIdIndex = cursor.getColumnIndex("storage_id");
	}

	/**
	 * Writes the cursor's current row into values and does nothing when cursor is null. values
	 * must be non-null, and the cursor must already be positioned on a row.
	 */
	public final void fillValues(Cursor cursor, ContentValues values) {
		if (cursor != null) {
			// _id, _data, _size and date_modified are only filled when values lacks them, so
			// whatever the caller set first wins. Every other key is overwritten from the cursor.
			if (!values.containsKey("_id"))
				values.put("_id", Long.valueOf(cursor.getLong(idIndex)));
			if (!values.containsKey("_data")) {
				if (dataIndex >= 0) {
					if(!cursor.isNull(dataIndex))
						values.put("_data", cursor.getString(dataIndex));
				}
			}
			if (!values.containsKey("_size")) {
				if (sizeIndex >= 0) {
					if(!cursor.isNull(sizeIndex))
						values.put("_size", cursor.getLong(sizeIndex));
				}
			}
			if (parentIndex >= 0) {
				if(!cursor.isNull(parentIndex))
					values.put("parent", Long.valueOf(cursor.getLong(parentIndex)));
			}
			if (dateAddedIndex >= 0) {
				if(!cursor.isNull(dateAddedIndex))
					values.put("date_added", Long.valueOf(cursor.getLong(dateAddedIndex)));
			}
			if (!values.containsKey("date_modified")) {
				if (dateModifiedIndex >= 0) {
					if(!cursor.isNull(dateModifiedIndex))
						values.put("date_modified", Long.valueOf(cursor.getLong(dateModifiedIndex)));
				}
			}
			// The MIME string is kept so that media_type can be derived from it further down when
			// the cursor has none.
			String strMimeType = null;
			if (mimeTypeIndex >= 0) {
				if(!cursor.isNull(mimeTypeIndex)) {
					strMimeType = cursor.getString(mimeTypeIndex);
					values.put("mime_type", strMimeType);
				}
			}
			if (titleIndex >= 0) {
				if(!cursor.isNull(titleIndex))
					values.put("title", cursor.getString(titleIndex));
			}
			if (descriptionIndex >= 0) {
				if(!cursor.isNull(descriptionIndex))
					values.put("description", cursor.getString(descriptionIndex));
			}
			if (displayNameIndex > 0) {
				if(!cursor.isNull(displayNameIndex))
					values.put("_display_name", cursor.getString(displayNameIndex));
			}
			if (orientationIndex >= 0) {
				if(!cursor.isNull(orientationIndex))
					values.put("orientation", Integer.valueOf(cursor.getInt(orientationIndex)));
			}
			if (bucketIdIndex >= 0) {
				if(!cursor.isNull(bucketIdIndex))
					values.put("bucket_id", Long.valueOf(cursor.getLong(bucketIdIndex)));
			}
			if (bucketNameIndex >= 0) {
				if(!cursor.isNull(bucketNameIndex))
					values.put("bucket_display_name", cursor.getString(bucketNameIndex));
			}
			if (dateTakenIndex >= 0) {
				if(!cursor.isNull(dateTakenIndex))
					values.put("datetaken", Long.valueOf(cursor.getLong(dateTakenIndex)));
			}
			if (artistIdIndex >= 0) {
				if(!cursor.isNull(artistIdIndex))
					values.put("artist_id", Integer.valueOf(cursor.getInt(artistIdIndex)));
			}
			if (albumArtistIndex >= 0) {
				if(!cursor.isNull(albumArtistIndex))
					values.put("album_artist", cursor.getString(albumArtistIndex));
			}
			if (albumIndex >= 0) {
				if(!cursor.isNull(albumIndex))
					values.put("album", cursor.getString(albumIndex));
			}
			if (yearIndex >= 0) {
				if(!cursor.isNull(yearIndex))
					values.put("year", Integer.valueOf(cursor.getInt(yearIndex)));
			}
			if (isMusicIndex >= 0) {
				if(!cursor.isNull(isMusicIndex))
					values.put("is_music", Integer.valueOf(cursor.getInt(isMusicIndex)));
			}
			// hasMediaType records whether the cursor supplied media_type, so the MIME-based value
			// below never replaces a real one.
			boolean hasMediaType = false;
			if (mediaTypeIndex >= 0) {
				if(!cursor.isNull(mediaTypeIndex)) {
					values.put("media_type", Integer.valueOf(cursor.getInt(mediaTypeIndex)));
					hasMediaType = true;
				}
			}
			if (!hasMediaType && strMimeType != null) {
				int mediaType = MediaStoreUtils.getMediaTypeFromMime(strMimeType);
				// A mapping result of 0 leaves media_type unset, so readers of values have to
				// handle a missing key.
				if(mediaType != 0)
					values.put("media_type", Integer.valueOf(mediaType));
			}
			if(albumIdIndex >= 0) {
				if(!cursor.isNull(albumIdIndex))
					values.put("album_id", Integer.valueOf(cursor.getInt(albumIdIndex)));
			}
			if(trackIndex >= 0) {
				if(!cursor.isNull(trackIndex))
					values.put("track", cursor.getString(trackIndex));
			}
			if(durationIndex >= 0) {
				if(!cursor.isNull(durationIndex)) {
					long val = cursor.getLong(durationIndex);
					// A duration of 0 is treated like a missing value and is not stored.
					if(val != 0)
						values.put("duration", Long.valueOf(val));
				}
			}
			if (artistIndex >= 0) {
				if(!cursor.isNull(artistIndex))
					values.put("artist", cursor.getString(artistIndex));
			}
			// Only a non-null width sets hasResolution, so a row with width but no height still
			// skips the split below and leaves height unset.
			boolean hasResolution = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (widthIndex >= 0) {
					if(!cursor.isNull(widthIndex)) {
						values.put("width", Integer.valueOf(cursor.getInt(widthIndex)));
						hasResolution = true;
					}
				}
				if (heightIndex >= 0) {
					if(!cursor.isNull(heightIndex))
						values.put("height", Integer.valueOf(cursor.getInt(heightIndex)));
				}
			}
			if (resolutionIndex >= 0) {
				if(!cursor.isNull(resolutionIndex)) {
					String strResolution = cursor.getString(resolutionIndex);
					values.put("resolution", strResolution);
					// Derive width and height from a "WxH" resolution string
					if (!hasResolution) {
						// For example, "1920x1080" splits into 1920 and 1080, which are stored as
						// Long width and height. "1920", "1920X1080" and "1920x1080x2" do not give
						// exactly two parts, so nothing is derived from them. A part that parses
						// to 0 or less also stores nothing.
						String[] ss = strResolution.split("x");
						if (ss.length == 2) {
							long width = MediaUtils.parseLong(ss[0]);
							long height = MediaUtils.parseLong(ss[1]);
							if ((width > 0L) && (height > 0L)) {
								values.put("width", Long.valueOf(width));
								values.put("height", Long.valueOf(height));
							}
						}
					} 
				} 
			}
			if (storageIdIndex >= 0) {
				if(!cursor.isNull(storageIdIndex))
					values.put("storage_id", Long.valueOf(cursor.getLong(storageIdIndex)));
			}
		}
	}
}
