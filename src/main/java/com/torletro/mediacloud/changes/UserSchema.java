package com.torletro.mediacloud.changes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserSchema extends SchemaPatcher {
	
	public final static String TAG = UserSchema.class.getSimpleName();

	/**
	 * Constructor
	 */
	public UserSchema() {
		// Covers only version 4, the single version CreateUsersPatch is built for.
		super("users", 4, 4);
		this.addPatch(new CreateUsersPatch(this));
	}
	
	/**
	 * Find the user who is signed.
	 * @param db Which database contains the target user table.
	 * @return The target user presented in content values.
	 */
	public static ContentValues getSignInUser(SQLiteDatabase db) {
		// Stays null when no row has isSignIn = 1 or the query throws. With several signed-in
		// rows, only the first is returned.
		ContentValues cv = null;
		Cursor c = null;
		try {
			String[] selectedColumnNames = {
				"userId",
				"displayName",
				"accessToken"
			};
			String where = "isSignIn = 1";
			c = db.query("users", selectedColumnNames, where, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				cv = new ContentValues();
				cv.put(selectedColumnNames[0], c.getInt(c.getColumnIndexOrThrow(selectedColumnNames[0])));
				cv.put(selectedColumnNames[1], c.getString(c.getColumnIndexOrThrow(selectedColumnNames[1])));
				cv.put(selectedColumnNames[2], c.getString(c.getColumnIndexOrThrow(selectedColumnNames[2])));
			}
		} catch (Exception e) {
			Log.e(TAG, "getSignInUser failed", e);
		} finally {
			// Closed in finally so the cursor is released on both the normal and the exception
			// path.
			if (c != null) c.close();
		}
		return cv;
	}
	
	/**
	 * Reset the sign-in status.
	 * @param db The database that contains the user table.
	 */
	public static void clearSignIn(SQLiteDatabase db) {
		// There is no WHERE clause, so every row is signed out and loses its token.
		String sql = "UPDATE users SET isSignIn = 0, accessToken = NULL ";
		db.execSQL(sql);
	}
	
}
