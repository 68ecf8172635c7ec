package com.torletro.mediacloud.changes;

import android.database.sqlite.SQLiteDatabase;

public abstract class SchemaPatch {
	
	/**
	 * The key SchemaPatcher stores and looks up this patch by.
	 */
	final int version;
	
	/**
	 * 
	 * @param forVersion The version number of the client application which the changes apply to.
	 */
	public SchemaPatch(int forVersion) {
		this.version = forVersion;
	}
	
	protected abstract void apply(SQLiteDatabase sqLiteDatabase);
	
}
