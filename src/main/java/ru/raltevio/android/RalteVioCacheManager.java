/*
 * Keeps an in-memory list of URL strings, loaded once from a SQLite table, and answers which
 * stored URLs share a path with a given URL. `init` must run before any other static method,
 * because the others lock on the list, which stays null until then. Adding and removing change
 * only the in-memory list; nothing here writes back to the database.
 */
package ru.raltevio.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class RalteVioCacheManager {
    private static final String TAG = "RalteVioCacheManager";
    private static final boolean LOCAL_LOGV = false;
    private static final String WEBVIEW_CACHE = "webviewCache.db";
    /**
     * Null until `init`; every read or write locks on this list object itself, so `init` must come
     * first or `synchronized` throws NullPointerException.
     */
    private static List<String> mCacheEntries;
    
    /**
     * A second call replaces the list with a fresh copy from the database, dropping any in-memory
     * additions or removals.
     */
    static void init(Context context) {
        mCacheEntries = loadCacheEntries(context);
    }

    static List<String> getCachedUrls(String url) {
        List<String> result = new ArrayList<String>();
        URL aURL;
        try {
            aURL = new URL(url);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL passed to getCachedUrls()", e);
            return result;
        }
        String path = aURL.getPath();
        synchronized (mCacheEntries) {
            // An entry that fails to parse is logged and skipped, and the loop goes on to the
            // rest.
            for (String cacheEntry : mCacheEntries)
                try {
                    URL cachedURL = new URL(cacheEntry);
                    String cachedPath = cachedURL.getPath();
                    if (path.equals(cachedPath)) {
                        result.add(cacheEntry);
                    }
                } catch (MalformedURLException e) {
                    Log.d(TAG, "Malformed URL in cache entries.", e);
                }
        }
        return result;
    }
    
    /**
     * The contains check keeps this call from adding a duplicate string, though rows loaded from
     * the database may already repeat.
     */
    static void addCachedUrl(String url) {
        synchronized (mCacheEntries) {
            if(!mCacheEntries.contains(url)) {
                mCacheEntries.add(url);
            }
        }
    }
    
    /**
     * Removes only the first equal entry; an absent URL is a no-op.
     */
    static void removeCachedUrl(String url) {
        synchronized (mCacheEntries) {
            mCacheEntries.remove(url);
        }
    }

    /**
     * Reads every url value from the table; any failure, including opening the database, is
     * printed and whatever rows were read so far are returned, possibly none. Opening a new
     * database file runs onCreate, so the table exists afterwards.
     */
    private static List<String> loadCacheEntries(Context context) {
        ArrayList<String> cacheEntries = new ArrayList<String>();
        Cursor cursor = null;
        DbOpenHelper databaseHelper = null;
        SQLiteDatabase sqliteDatabase = null;
        try {
            databaseHelper = new DbOpenHelper(context);
            sqliteDatabase = databaseHelper.getWritableDatabase();
            cursor = sqliteDatabase.query(DbOpenHelper.TABLE_CACHE, new String[] {"url"}, null, null, null, null, null);
            // On an empty table the cursor is already after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cacheEntries.add(cursor.getString(0));
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return cacheEntries;
    }
    
    /**
     * At version 2, a database created at an older version is upgraded by dropping the table,
     * which loses every stored URL.
     */
    static class DbOpenHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 2;
        
        private static final String TABLE_CACHE = "raltevio_cache";
        
        public static final String CREATE_TABLE_CACHE = "CREATE TABLE "
                + TABLE_CACHE
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "url TEXT NOT NULL);";

        public DbOpenHelper(Context context) {
            super(context, WEBVIEW_CACHE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_CACHE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Just recreate the tables
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
            // Recreates the table empty, with the same schema as a first install.
            onCreate(db);
        }
        
    }
    
}
