package com.torletro.spark.database;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.huf4android.App;

/**
 * This utility class lazily creates and caches the {@link DatabaseOpenHelper},
 * the readable and writable {@link SQLiteDatabase} and the database cache
 * used in this application.
 */
public final class DatabaseManager
{
	public static final String VERSION = "1";
	/** The only one instance of DatabaseOpenHelper */
	private static DatabaseOpenHelper helper = null;

	/** The only one writable instance of SQLiteDatabase */
	private static SQLiteDatabase writableDatabase = null;
	
	private static SQLiteDatabase readableDatabase = null;
	
	private static DatabaseCache cache = null;

	/**
	 * Get the instance of {@link DatabaseOpenHelper}
	 * 
	 * @return DatabaseOpenHelper the instance of {@link DatabaseOpenHelper}
	 */
	private static synchronized DatabaseOpenHelper getHelper()
	{
		// Uses the class-level lock shared with the getters below, so only one helper is ever
		// created.
		if (helper == null)
		{
			helper = new DatabaseOpenHelper(App.getInstance());
		}
		return helper;
	}
	
	public synchronized static SQLiteDatabase getReadableDatabase2()
	{
		if (readableDatabase == null)
		{
			// Opened once. Every later call returns this same object, which is kept separately
			// from the writable one.
			readableDatabase = getHelper().getReadableDatabase();
		}
		return readableDatabase;		
	}
	
	public synchronized static SQLiteDatabase getWritableDatabase2()
	{
		if (writableDatabase == null)
		{
			// Same caching as the readable database.
			writableDatabase = getHelper().getWritableDatabase();
		}
		return writableDatabase;
	}
	
	public synchronized static DatabaseCache getCache()
	{
		if (cache == null)
		{
			cache = new DatabaseCache();
		}
		return cache;
	}
}
