/*
 * Lists every audio file on external storage in one browse pass. It first queries the Files table
 * for paths matching each pattern in MediaStoreMusicHandler.audioFilePatterns, skipping paths
 * under Android/data, sorted by title. It then looks those file ids up in the Audio table in
 * batches of 300 to get title, album, artist and the is-music flag. Each file becomes one Item in
 * the BrowseResult, and totalMatches is set from the file count.
 * MediaStoreMusicHandler.extendFileTypes(true) is called before the pattern array is read.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.util.Log;
import android.util.SparseArray;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;

/**
 * Keeps the library handler passed to the superclass in its own field as well, so browse2 can hand
 * it to MetadataBuilder.
 */
public final class SearchKeywordHandler2 extends DeletableBrowser {

    final MediaStoreMusicHandler mediaLibrary;

    public SearchKeywordHandler2(MediaStoreMusicHandler mediaLibrary, String searchStr) {
        super(mediaLibrary, searchStr);
        this.mediaLibrary = mediaLibrary;
    }

    @Override
    final public void browse2(BrowseRequest browseRequest, BrowseResult browseResult) {
        Cursor searchCursor = null;
        Cursor fileTypeCursor = null;
        Log.i(MediaStoreMusicHandler.logTag, "SearchKeywordHandler browse start");
        MediaStoreMusicHandler.extendFileTypes(true);

        String selectStr = null;
        // One "like ?" term is added per pattern, joined by "or", so the placeholders match the
        // selection arguments passed at the query below. For example, with 3 patterns this builds
        // " (_data like ? or _data like ? or _data like ?)".
        int patterCount = MediaStoreMusicHandler.audioFilePatterns.length;
        if (patterCount <= 0) {
            selectStr = "null";
        } else {
            selectStr = " (";
            for (int i = 0; i < patterCount - 1; i++) {
                selectStr += Audio.Media.DATA + " like ? or ";
            }
            selectStr += Audio.Media.DATA + " like ?)";

            // leave out files under Android/data
            String stockAndroidPathData = "Android/data";
            // This exclusion is written into the SQL as a literal rather than as a bound argument,
            // so it adds no placeholder.
            selectStr += " and ( " + Audio.Media.DATA + " not like '%" + stockAndroidPathData
                    + "%' )";
        }

        Uri uri = Files.getContentUri("external");
        String[] file_cols = new String[] {
                Files.FileColumns._ID, Files.FileColumns.TITLE
        };
        try {
            Log.i(MediaStoreMusicHandler.logTag, "SearchKeyword --- Selection script: " + selectStr);
            // Rows come back sorted by title ascending, then album, album id and track. If an
            // IllegalStateException is caught, the cursor stays null and the check below handles
            // it.
            searchCursor = ContentProviderAccessor.getInstance().query(uri, file_cols, selectStr,
                    MediaStoreMusicHandler.audioFilePatterns,
                    Audio.Media.TITLE + " ASC," + Audio.Media.ALBUM + "," + Audio.Media.ALBUM_ID
                            + "," + Audio.Media.TRACK);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // A null or empty search adds no items and reports zero matches.
        if (searchCursor == null) {
            browseResult.totalMatches = 0;
            return;
        } else if (searchCursor.getCount() == 0) {
            browseResult.totalMatches = 0;
            searchCursor.close();
            return;
        }

        int numFiles = searchCursor.getCount();
        Log.i(MediaStoreMusicHandler.logTag, "SearchKeyword --- item amount: " + numFiles);
        int audioItemNum = 0;
        int accessRightSkipCount = 0;

        String[] audio_cols = new String[] {
                Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ALBUM, Audio.Media.ARTIST,
                Audio.Media.IS_MUSIC
        };

        int searchCursorIdIndex = searchCursor
                .getColumnIndexOrThrow(Files.FileColumns._ID);

        int searchCursorTitleIndex = searchCursor
                .getColumnIndexOrThrow(Files.FileColumns.TITLE);

        try {

            String audioId = null;
            String title = null;
            String album = null;
            String artist = null;
            String isMusic = null;

            // look up the audio rows in batches of 300 ids
            for (int i = 0; i < numFiles;) {
                // The batch covers search rows i up to audioItemNum. For example, 650 files give
                // the batches 0 to 300, 300 to 600 and 600 to 650.
                if (i + 300 > numFiles) // the last one
                    audioItemNum = numFiles;
                else
                    audioItemNum = i + 300;

                // Retrieve the audio info
                StringBuilder whereStringBuffer = new StringBuilder("");
                // This builds "_id in ( ? , ? ... )" with exactly one placeholder for each id in
                // the batch.
                whereStringBuffer.append(Audio.Media._ID + " in ( ");
                for (int j = i; j < audioItemNum; j++) {
                    whereStringBuffer.append(" ? ");
                    if (j != audioItemNum - 1)
                        whereStringBuffer.append(" , ");
                }
                whereStringBuffer.append(" )");
                String audioidStringBatch[] = new String[audioItemNum - i];
                // Copies this batch's file ids from the search cursor. The array slot is j - i, so
                // it lines up with the placeholders.
                for (int j = i; j < audioItemNum; j++) {
                    searchCursor.moveToPosition(j);
                    audioidStringBatch[j - i] = searchCursor
                            .getString(searchCursorIdIndex);
                }

                // The previous batch's cursor is closed before the next query, so at most one
                // audio cursor is open at a time. The last one is closed in the finally block.
                if (fileTypeCursor != null) {
                    fileTypeCursor.close();
                    fileTypeCursor = null;
                }
                fileTypeCursor = ContentProviderAccessor.getInstance().query(Audio.Media.EXTERNAL_CONTENT_URI,
                        audio_cols, whereStringBuffer.toString(), audioidStringBatch,
                        null);

                // a batch without audio rows adds no items
                if (fileTypeCursor == null || fileTypeCursor.getCount() == 0) {
                    // None of this batch's files are added, and none are counted as skipped, so
                    // they still count toward totalMatches.
                    i = i + 300;
                    continue;
                }

                // For looking up the audio meta data..
                SparseArray<AudioItem> audioInfo = new SparseArray<AudioItem>();

                if (fileTypeCursor != null) {

                    int colIdIdx = fileTypeCursor
                            .getColumnIndexOrThrow(Audio.Media._ID);
                    int colTitleIdx = fileTypeCursor
                            .getColumnIndexOrThrow(Audio.Media.TITLE);
                    int colAlbumIdx = fileTypeCursor
                            .getColumnIndexOrThrow(Audio.Media.ALBUM);
                    int colArtistIdx = fileTypeCursor
                            .getColumnIndexOrThrow(Audio.Media.ARTIST);
                    int colIsmusicIdx = fileTypeCursor
                            .getColumnIndexOrThrow(Audio.Media.IS_MUSIC);

                    for (int j = 0; j < fileTypeCursor.getCount(); j++) {
                        fileTypeCursor.moveToPosition(j);
                        audioId = fileTypeCursor.getString(colIdIdx);
                        title = fileTypeCursor.getString(colTitleIdx);
                        album = fileTypeCursor.getString(colAlbumIdx);
                        artist = fileTypeCursor.getString(colArtistIdx);
                        isMusic = fileTypeCursor.getString(colIsmusicIdx);

                        // A missing album or artist becomes an empty string before the item is
                        // stored.
                        if (album == null) {
                            album = "";
                        }

                        if (artist == null) {
                            artist = "";
                        }

                        // index the audio row by its id
                        AudioItem item = new AudioItem(this, audioId, title, album, artist, isMusic);
                        audioInfo.put(Integer.valueOf(fileTypeCursor
                                        .getString(colIdIdx)),
                                item);
                    }
                }

                new MetadataBuilder(mediaLibrary);

                // Walks the batch in search-cursor order, so the added items keep the title sort
                // of the first query.
                for (int j = i; j < audioItemNum; j++) {
                    Metadata metadata;
                    AudioItem audioItem = audioInfo.get(Integer
                            .valueOf(audioidStringBatch[j - i]));
                    // There are three cases. An is-music value of "1" uses the Audio row's title,
                    // album and artist. A value of "0" drops the file and counts it as skipped. A
                    // file with no Audio row uses the Files-table title with an empty album and
                    // artist.
                    if (audioItem != null && audioItem.isMusic.equals("1")) {
                        metadata = MetadataBuilder.buildMetadata(audioItem.title, audioItem.album, audioItem.artist);
                    } else if (audioItem != null && audioItem.isMusic.equals("0")) {
                        accessRightSkipCount++;
                        continue;
                    } else {
                        searchCursor.moveToPosition(j);
                        String item = searchCursor.getString(searchCursorTitleIndex);
                        metadata = MetadataBuilder.buildMetadata(item, "", "");
                    }

                    browseResult.addItem(new Item("", null, metadata));
                }

                i = i + 300;
            }

            Log.d(MediaStoreMusicHandler.logTag, "SearchKeyword --- audioItemNum:" + fileTypeCursor.getCount());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(MediaStoreMusicHandler.logTag, e.toString());
            e.printStackTrace();
        } finally {
            // The finally block closes both cursors whether the loop finishes or an exception is
            // caught.
            if (searchCursor != null) {
                searchCursor.close();
            }
            if (fileTypeCursor != null) {
                fileTypeCursor.close();
            }
        }

        // Every file found by the search counts unless it was skipped as non-music. For example,
        // 650 files with 20 flagged "0" give 630.
        browseResult.totalMatches = numFiles - accessRightSkipCount;
        Log.i(MediaStoreMusicHandler.logTag, "SearchKeywordHandler browse end");
    }

}
