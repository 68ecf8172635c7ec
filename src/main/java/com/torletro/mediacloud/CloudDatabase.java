/*
 * Keeps the app's cloud change records and signed-in user in one SQLite database, opened through
 * the platform helper and shared as a single instance. Creating the instance opens the database
 * for writing, which makes the helper build or upgrade the schema by passing version ranges to the
 * change and user table patchers. Server change lists are replayed into the changes table in one
 * transaction, while selected items are copied into temp_changes. Single rows can also be added,
 * removed or updated, and queries go to the change store.
 */
package com.torletro.mediacloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.changes.UserSchema;

import java.util.Collection;
import java.util.Iterator;

public class CloudDatabase extends SQLiteOpenHelper
{
    private static final String TAG = CloudDatabase.class.getSimpleName();
    private static final String DATABASE_NAME = "cloud.db";
    /**
     * Raising this makes the helper call onUpgrade with the old and new numbers on existing
     * installs.
     */
    private static final int DATABASE_VERSION = 5;
    ChangeStore changesTable = new ChangeStore();
    public UserSchema userTable = new UserSchema();
    public SQLiteDatabase database = null;

    @Override
    public void close()
    {
        super.close();
        // Cleared so that getInstance sees a closed instance and builds a new one, instead of
        // returning a helper with no open database.
        database = null;
    }

    private static CloudDatabase instance = null;

    /** The database shared by the cloud manager instances; it is opened on first use. */
    static synchronized CloudDatabase getInstance(Context ctx)
    {
        // A new helper is made on first use and again after close: once close() has set database
        // to null, the next caller gets a fresh instance.
        if (instance == null || instance.database == null)
        {
            instance = new CloudDatabase(ctx);
        }
        return instance;
    }

    protected CloudDatabase(Context ctx)
    {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening here runs onCreate or onUpgrade at once, so schema patches are applied before
        // any caller uses the handle.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A new database is treated as an upgrade from version 0, so both patchers run every step
        // up to DATABASE_VERSION and creation shares the upgrade path.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to)
    {
        Log.v(TAG, "onUpgrade: from " + from + " to " + to);
        changesTable.applyPatches(db, from, to);
        userTable.applyPatches(db, from, to);
    }

    protected final void applyChanges(int userRecno, int fromRevision, Collection changes)
    {
        SQLiteDatabase dbf = database;
        dbf.beginTransaction();
        SQLiteStatement deleteStmt = null;
        try
        {
        // Clears this user's stored changes after fromRevision before replaying the changes of
        // that range; from revision 0 the collection given is taken as the complete state.
        ChangeStore.deleteAfterRevision(dbf, userRecno, fromRevision);
        deleteStmt = dbf.compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
        MediaItem cur;
        ActionType ca;
        for (Iterator itr = changes.iterator(); itr.hasNext(); )
        {
            cur = (MediaItem) itr.next();
            ca = cur.getAction();
            // A deleted item removes its row by user and path instead of being stored; every other
            // action is upserted.
            if (ca == ActionType.DELETE)
            {
                ChangeStore.bindAndExecute(deleteStmt, userRecno, cur.getString("path"));
                continue;
            }
            ChangeStore.upsertChange(dbf, "changes", userRecno, cur);
        }

        // Without this mark, endTransaction rolls back, so a failure partway through leaves the
        // changes table as it was before the call.
        dbf.setTransactionSuccessful();
        }
        finally
        {
            // Runs whether or not a step above throws, so the statement is closed and the
            // transaction ended.
            if (deleteStmt != null)
                deleteStmt.close();
            dbf.endTransaction();
        }
    }


    protected final void stageChanges(int userRecno, Collection changes, boolean skipDelete)
    {
        SQLiteDatabase dbf = database;
        dbf.beginTransaction();
        try
        {
        MediaItem cur;
        ActionType ca;
        for (Iterator itr = changes.iterator(); itr.hasNext(); )
        {
            cur = (MediaItem) itr.next();
            // This is a case-insensitive test of the first six characters: "/pdvd/a.mp4" is
            // staged, "/Music/a.mp3" is skipped, and any path shorter than six characters fails.
            if (!(cur.getString("path").regionMatches(true, 0, "/PDVD/", 0, 6)))
                continue;
            ca = cur.getAction();
            // When skipDelete is set, deletions are dropped; otherwise they are upserted like any
            // other item.
            if (skipDelete && ca == ActionType.DELETE)
                continue;

            ChangeStore.upsertChange(dbf, "temp_changes", userRecno, cur);
        }

        dbf.setTransactionSuccessful();
        }
        finally
        {
            dbf.endTransaction();
        }
    }

    protected final void addChange(int userRecno, MediaItem newItem)
    {
        ChangeStore.upsertChange(database, "changes", userRecno, newItem);
    }

    protected final void removeChange(int userRecno, String path)
    {
        SQLiteStatement deleteStmt = database.compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
        ChangeStore.bindAndExecute(deleteStmt, userRecno, path);
        deleteStmt.close();
    }

    protected final ItemList queryChangesSorted(int userRecno, String strPath, SortOrder sortOrder, int nStart, int nLimit)
    {
        return ChangeStore.getFiles(database, userRecno, strPath, sortOrder, nStart, nLimit);
    }

    protected final ItemList queryChangesPage(int userRecno, String strToken, int nStart, int nLimit)
    {
        return ChangeStore.getArtistFiles(database, userRecno, strToken, nStart, nLimit);
    }

    protected final void updateChange(int userRecno, MediaItem newItem)
    {
        ChangeStore.updateSyncState(database, userRecno, newItem);
    }

    protected final String getAccessToken()
    {
        ContentValues ucv = UserSchema.getSignInUser(database);
        // Null when no signed-in user row exists.
        return ucv == null ? null : ucv.getAsString("accessToken");
    }
}
