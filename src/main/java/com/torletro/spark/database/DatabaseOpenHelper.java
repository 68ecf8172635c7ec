package com.torletro.spark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A class that manages database version and create local cache.
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper 
{
    private static final String TAG = "database.DatabaseOpenHelper";
    private static final String DATABASE_NAME = "pmp.notice.sqlite";
    
    /**
     * Passed as the schema version; raising it makes existing files go through onUpgrade, and
     * lowering it sends them through onDowngrade.
     */
    private static final int NFCAPI_CREATE_DATABASE_WITH_VERSION = 65538;
    
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, NFCAPI_CREATE_DATABASE_WITH_VERSION);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.i(TAG, "Open database");
        super.onOpen(db);
        
        // Skip syncing to disk
        db.rawQuery("PRAGMA synchronous = " + "OFF" + ";", null).close();
        // Optimize journal data
        db.rawQuery("PRAGMA journal_mode = " + "MEMORY" + ";", null).close();
        // Optimize DB cache
        db.rawQuery("PRAGMA temp_store = " + "MEMORY" + ";", null).close();
        // Each returned Cursor is closed at once so none stays open; cache_size is counted in
        // pages.
        db.rawQuery("PRAGMA cache_size = 20000" + ";", null).close();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // All four CREATE statements share one transaction. If any one throws, the catch only logs
        // the message and setTransactionSuccessful is skipped. endTransaction then rolls back
        // every table made so far, and the exception never reaches the caller.
        db.beginTransaction();
        try {
            Log.i(TAG, "creating schema");
            db.execSQL("CREATE TABLE TemplateMetadataCache ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Tid BIGINT,"
                    + "JsonString TEXT,"
                    + "IsNew INT"
                    + ");");
            
            db.execSQL("CREATE TABLE NoticeCache ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Nindex BIGINT,"
                    + "JsonString TEXT"
                    + ");");
            
            db.execSQL(TemplateFileInfoTable.getCreateTableSql());
            
            db.execSQL("CREATE TABLE CategoryMetadata ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Cid BIGINT,"
                    + "JsonString TEXT"
                    + ");");
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            
        } finally {
            Log.i(TAG, "end transaction");
            db.endTransaction();
        }
    }
    
    // Called when the database version is downgraded; recreates all tables.
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.e(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS TemplateMetadataCache");
        db.execSQL("DROP TABLE IF EXISTS NoticeCache");
        db.execSQL("DROP TABLE IF EXISTS TemplateFileInfo");
        db.execSQL("DROP TABLE IF EXISTS CategoryMetadata");
        Log.e(TAG, "Downgrading done.");
        // Rebuilds all four tables on an empty schema, so every cached row is lost.
        onCreate(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                      + newVersion + ", which will destroy all old data");
        // Only NoticeCache is dropped; TemplateMetadataCache and TemplateFileInfo keep their rows
        // across an upgrade.
        db.execSQL("DROP TABLE IF EXISTS NoticeCache");
        Log.w(TAG, "Upgrading done.");
        db.execSQL("CREATE TABLE NoticeCache ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Nindex BIGINT,"
                + "JsonString TEXT"
                + ");");
        
        db.execSQL("CREATE TABLE CategoryMetadata ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Cid BIGINT,"
                + "JsonString TEXT"
                + ");");
    }
}
