/*
 * Holds the statement that creates the users table; UserSchema registers it, and applyPatches runs
 * it only when an upgrade passes version 4.
 */
package com.torletro.mediacloud.changes;

import android.database.sqlite.SQLiteDatabase;

final class CreateUsersPatch extends SchemaPatch {
	
	final UserSchema userSchema;
	
	/**
	 * Constructor
	 * @param forSchema The schema this patch belongs to.
	 */
	CreateUsersPatch(UserSchema forSchema) {
		// Key under which addPatch stores this patch.
		super(4);
		this.userSchema = forSchema;
	}

	@Override
	public final void apply(SQLiteDatabase sqLiteDatabase) {
		// isSignIn is an integer flag; getSignInUser reads rows where it is 1.
		StringBuilder sb = new StringBuilder("CREATE TABLE users (")
			.append("userId INTEGER NOT NULL PRIMARY KEY, ")
			.append("displayName TEXT, ")
			.append("isSignIn INTEGER NOT NULL, ")
			.append("accessToken TEXT ")
			.append("); ");
		sqLiteDatabase.execSQL(sb.toString());
	}
	
}
