package com.torletro.mediacloud.changes;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

public abstract class SchemaPatcher {
	
	private final static String TAG = SchemaPatcher.class.getSimpleName();
	
	// Patches keyed by the version they apply to.
	private SparseArray patches = new SparseArray();
	private final String tableName;
	private final int minVersion;
	private final int maxVersion;
	
	/**
	 * Groups the schema changes of one table for the given version range.
	 * @param forTableWithName The target schema name of the changes.
	 * @param minVersion The minimal version number of the client application release
				which the changes apply to. The value is included in the version range comparison. 
	 * @param maxVersion The maximal version number of the client application release
				which the changes apply to. The value is included in the version range comparison.
	 */
	public SchemaPatcher(String forTableWithName, int minVersion, int maxVersion) {
		this.tableName = forTableWithName;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}
	
	private SchemaPatcher() {
		this(null, -1, -1);
	}
	
	/**
	 * Define a patch aimed for the version of the client application.
	 * @param patch The patch of the schema changes.
	 */
	public final void addPatch(SchemaPatch patch) {
		// SparseArray keeps one value per key, so a second patch for the same version replaces the
		// first.
		this.patches.put(patch.version, patch);
	}

	/**
	 * Apply all patches within the version range of this patcher.
	 * @param writableDB The target database to modify.
	 * @param fromVersion The original version of the database. It should be the last applied version number so that we can resume from next patch 
	 * @param toVersion The final version number after applying all patches. 
	 */
	public final void applyPatches(SQLiteDatabase writableDB, int fromVersion, int toVersion) {
		// Starts after fromVersion, so the patch already applied at fromVersion never runs again.
		// With fromVersion >= toVersion nothing runs. Example: from 3 to 5 with range 4..4 applies
		// only version 4.
		for (int version = fromVersion + 1; version <= toVersion; ++version) {
			if (version < this.minVersion) continue;
			// Versions only grow here, so once one passes maxVersion no later step can match and
			// the loop ends.
			if (version > this.maxVersion) return;
			SchemaPatch patch = (SchemaPatch)this.patches.get(version);
			// Versions with no registered patch are skipped without error.
			if (patch != null) {
				Log.v(TAG, "doPatch: version[" + version + "] on table: " + this.tableName);
				patch.apply(writableDB);
			}
		}
	}
}
