/*
 * Keeps this launcher's favorites in one SQLite table and serves it through the ContentResolver: a
 * URI holding only the table segment acts on the rows the selection picks, and a URI with a
 * trailing id also limits the rows to that _id. Automatic ids come from an in-memory counter
 * seeded from the largest stored _id. Package-level methods back up and empty the table, raise the
 * counter, and keep a preference flag telling whether another launcher's layout has been imported.
 */
package com.mibedex.tinylauncher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.mibedex.updateservice.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This launcher's favorites: one SQLite table, reached through CONTENT_URI and one row's URI.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "LauncherProvider";

    private static final String DATABASE_NAME = "launcher.db";
    private static final String BACKUP_NAME = "launcher.db.bak";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = LauncherSettings.Favorites.TABLE_FAVORITES;

    private static final String PREFERENCES = "com.mibedex.tinylauncher.prefs";
    private static final String KEY_IMPORTED_OTHER_LAUNCHER = "imported_other_launcher";

    private SQLiteOpenHelper mOpenHelper;
    private long mMaxId;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Seeding from MAX(_id) keeps automatic ids above every stored row; for example, rows 1, 3
        // and 40 make the next automatic id 41.
        mMaxId = DatabaseUtils.longForQuery(mOpenHelper.getReadableDatabase(),
                "SELECT MAX(_id) FROM " + TABLE_FAVORITES, null);
        ((LauncherApplication) getContext().getApplicationContext()).setLauncherProvider(this);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = mOpenHelper.getReadableDatabase().query(TABLE_FAVORITES, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /**
     * A row without an _id gets the next id from the counter.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row that brings its own _id keeps it and leaves the counter alone, so updateMaxId has
        // to be called after such inserts to keep later automatic ids above it.
        if (!values.containsKey(LauncherSettings.Favorites._ID)) {
            values.put(LauncherSettings.Favorites._ID, ++mMaxId);
        }
        final long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_FAVORITES, null, values);
        // SQLiteDatabase.insert returns -1 on failure; then no URI is built and no change is
        // announced.
        if (rowId < 0) {
            return null;
        }
        // The returned URI names the new row; withAppendedId keeps the query, so CONTENT_URI with
        // id 41 becomes favorites/41 and still carries notify=true.
        uri = ContentUris.withAppendedId(uri, rowId);
        sendNotify(uri);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mOpenHelper.getWritableDatabase().delete(TABLE_FAVORITES,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mOpenHelper.getWritableDatabase().update(TABLE_FAVORITES, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    /**
     * One row's URI adds its id to the selection.
     */
    private static String where(Uri uri, String selection) {
        // A URI such as favorites/7 has two path segments, so the selection becomes (selection)
        // AND (_id=?); with a null selection it is just _id=?.
        return uri.getPathSegments().size() == 1 ? selection
                : DatabaseUtils.concatenateWhere(selection, LauncherSettings.Favorites._ID + "=?");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The row id, taken from the last path segment, goes after the caller's arguments so it
        // binds to the ? that concatenateWhere placed last.
        return uri.getPathSegments().size() == 1 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
    }

    private void sendNotify(Uri uri) {
        // Only URIs that carry notify=true fire a change, so a URI from getContentUri(id, false)
        // deletes a row silently.
        if ("true".equals(uri.getQueryParameter(LauncherSettings.Favorites.PARAMETER_NOTIFY))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Raises the id counter to at least id.
     */
    void updateMaxId(long id) {
        if (id > mMaxId) {
            mMaxId = id;
        }
    }

    /**
     * Copies the database file to a backup file beside it.
     */
    void backupDB() {
        // FileOutputStream overwrites any earlier launcher.db.bak; a read or write failure is only
        // logged, so the caller goes on without a backup.
        final File database = getContext().getDatabasePath(DATABASE_NAME);
        try (InputStream in = new FileInputStream(database);
             OutputStream out = new FileOutputStream(new File(database.getParent(), BACKUP_NAME))) {
            Util.copyStream(in, out);
        } catch (IOException e) {
            Log.w(TAG, "backupDB", e);
        }
    }

    /**
     * Deletes every favorites row.
     */
    void resetDB() {
        // The id counter is not reset, so automatic ids given out afterwards keep counting from
        // the old maximum.
        mOpenHelper.getWritableDatabase().delete(TABLE_FAVORITES, null, null);
    }

    void setFlagToImportedOtherLauncherProvider() {
        // commit writes the flag synchronously, so a load that checks it right after sees true; no
        // code here clears it.
        getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IMPORTED_OTHER_LAUNCHER, true).commit();
    }

    boolean isImportedOtherLauncherProvider() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_IMPORTED_OTHER_LAUNCHER, false);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table stores spatialIndex in place of the cellX and cellY columns that
            // LauncherSettings names for the imported tables; appWidgetId and the spans take their
            // defaults when an insert leaves them out.
            db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "intent TEXT,"
                    + "title TEXT,"
                    + "iconType INTEGER,"
                    + "icon BLOB,"
                    + "iconPackage TEXT,"
                    + "iconResource TEXT,"
                    + "container INTEGER,"
                    + "itemType INTEGER,"
                    + "appWidgetId INTEGER NOT NULL DEFAULT -1,"
                    + "screen INTEGER,"
                    + "spatialIndex INTEGER,"
                    + "spanX INTEGER NOT NULL DEFAULT 1,"
                    + "spanY INTEGER NOT NULL DEFAULT 1"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
