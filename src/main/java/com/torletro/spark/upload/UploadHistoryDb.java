/*
 * Records, per user, which file paths have been uploaded, in an SQLite table. AutoUploader queries
 * it before queuing a file and inserts into it after a successful upload.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * To support remembering what files have been uploaded already.
 */
public final class UploadHistoryDb extends SQLiteOpenHelper {

    SQLiteDatabase db;

    protected UploadHistoryDb(Context context) {
        super(context, "autoupload.db", null, 1);
        // Opening on construction creates the table on first use, so db is ready for callers.
        db = this.getWritableDatabase();
    }

    @Override
    public final void onCreate(SQLiteDatabase sqldb) {
        // The composite key allows a path once per user; NOCASE makes "a.JPG" and "a.jpg" count as
        // the same path.
        String sqlcmd = new StringBuffer()
                .append("CREATE TABLE history (")
                .append("userId INTEGER NOT NULL, ")
                .append("path TEXT NOT NULL COLLATE NOCASE, ")
                .append("PRIMARY KEY (userId, path) ")
                .append("); ").toString();
        sqldb.execSQL(sqlcmd);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqldb, int oldVer, int newVer) {
        // Upgrading discards every recorded upload and recreates an empty table.
        sqldb.execSQL("DROP TABLE IF EXISTS history");
        onCreate(sqldb);
    }

    @Override
    public final void close() {
        super.close();
        // After close, db is null, so any later query or insert through it throws
        // NullPointerException.
        db = null;
    }
}
