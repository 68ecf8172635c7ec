/*
 * Schema patcher for the scan_info table. Its single patch creates the table with an integer _id
 * key, an unknown_progress column and one integer column per ScanProgressType.
 */
package com.torletro.mediadb;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.changes.SchemaPatch;
import com.torletro.mediacloud.changes.SchemaPatcher;

public class ScanInfoTable extends SchemaPatcher {
    private final static String logTag = ScanInfoTable.class.getSimpleName();

    public ScanInfoTable() {
        super("scan_info", 1, 1);
        addPatch(new SchemaPatch(1) {
            @Override
            protected void apply(SQLiteDatabase db) {
                // Column names come from each type's progressKey, so they match what
                // ScanProgressType.progressKeyOf returns, including its unknown_progress fallback.
                String createTableSql = "CREATE TABLE " + "scan_info" + " (" +
                        "_id" +
                        " INTEGER PRIMARY KEY," + "unknown_progress" + " INTEGER," +
                        ScanProgressType.IMAGE.progressKey + " INTEGER," +
                        ScanProgressType.AUDIO.progressKey + " INTEGER," +
                        ScanProgressType.VIDEO.progressKey + " INTEGER," +
                        ScanProgressType.IMAGE_EXT.progressKey + " INTEGER," +
                        ScanProgressType.AUDIO_EXT.progressKey + " INTEGER," +
                        ScanProgressType.VIDEO_EXT.progressKey + " INTEGER );";
                db.execSQL(createTableSql);
            }
        });
    }
}
