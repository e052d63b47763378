/*
 * Keeps an SQLite database file in app storage, seeded from a bundled asset of the same name, and
 * opens it read-write on demand. getDatabase checks that the file at dbFileName exists, copies the
 * asset there if it does not, and then opens it. exec and the three exists-checks reopen through
 * getDatabase when db is null or closed, while the transaction methods and close do nothing
 * without an open handle. dbFileName is shared state: openDataBase(String) replaces it, and each
 * asset copy resets it to DB_PATH + DB_NAME.
 */
package ru.pellario.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqlManager implements Closeable {

    static final String TAG = "SqlManager";
    static final String DB_NAME = "database.db";

    /**
     * Holds getDatabasePath(DB_NAME) as a string, and file names here are formed by appending
     * DB_NAME straight onto it.
     */
    protected String DB_PATH = "";

    public SQLiteDatabase db;

    private Context mContext;
    private String dbFileName;

    public SqlManager(Context context) {
        this.mContext = context;
        DB_PATH = mContext.getDatabasePath(DB_NAME).toString();
        dbFileName = DB_PATH + DB_NAME;
    }

    /**
     * Only overwrites the file from the asset and leaves any open db handle as it is.
     */
    public void recreateDataBase() throws IOException {
        copyDataBase();
    }

    public boolean checkDataBase() {
        // dbFileName starts as the file that openDataBase() and copyDataBase write.
        File file = new File(dbFileName);
        return file.exists();
    }

    public void copyDataBase() throws IOException {
        AssetManager am = mContext.getAssets();
        InputStream input = am.open(DB_NAME);
        copyDataBase(input);
    }

    /**
     * Takes ownership of input and closes it in every case, even when closing output throws,
     * because of the nested finally blocks.
     */
    public void copyDataBase(InputStream input) throws IOException {
        Log.v(TAG, "copyDataBase");

        File in = new File(DB_PATH);
        if (!in.exists()) in.mkdirs();

        // Путь к БД
        dbFileName = DB_PATH + DB_NAME;

        OutputStream output = null;
        int totalBytes = 0;
        boolean copied = false;
        try {
            // Открываем пустую базу данных
            output = new FileOutputStream(dbFileName);

            // побайтово копируем данные
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; a return of 0 would also end
            // it.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
                totalBytes += length;
            }

            output.flush();
            copied = true;
        } finally {
            try {
                if (output != null) output.close();
            } finally {
                input.close();
                // When the copy fails, the partial file is deleted so that checkDataBase does not
                // take a truncated file for a ready database.
                if (!copied) new File(dbFileName).delete();
            }
        }

        Log.v(TAG, "copyDataBase totalBytes: " + totalBytes);
    }

    public void openDataBase() throws SQLException {
        openDataBase(DB_PATH + DB_NAME);
    }

    /**
     * Only records the path; if a handle is already open it is kept, so the new path takes effect
     * only after close.
     */
    public void openDataBase(String databaseFileName) throws SQLException {
        dbFileName = databaseFileName;
        if (db == null || !db.isOpen()) {
            db = getDatabase();
        }
    }

    public void exec(String sqlQuery) {
        if (db == null || !db.isOpen()) {
            db = getDatabase();
        }
        db.execSQL(sqlQuery);
    }

    /**
     * Unlike exec, these transaction calls never open a handle and are silently skipped when db is
     * null or closed.
     */
    public void beginTransaction() {
        if (db != null && db.isOpen()) {
            db.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (db != null && db.isOpen()) {
            db.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (db != null && db.isOpen()) {
            db.endTransaction();
        }
    }

    public boolean isTableExists(String tableName) {
        if (db == null || !db.isOpen()) {
            db = getDatabase();
        }
        // Indexes share their table's tbl_name, so DISTINCT collapses them into one row; any
        // matching entry counts as existing.
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[]{String.valueOf(tableName)});
        boolean isExist = cursor.getCount() > 0;
        cursor.close();
        return isExist;
    }

    public boolean isFieldExists(String tableName, String field) {
        if (db == null || !db.isOpen()) {
            db = getDatabase();
        }
        boolean isExist = false;
        try {
            // Fetches at most one row just to read column metadata; a missing table throws and
            // yields false.
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0, 1", null);
            isExist = cursor.getColumnIndex(field) != -1;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    public boolean isDataExists(String tableName, String field, String value) {
        if (db == null || !db.isOpen()) {
            db = getDatabase();
        }
        boolean isExist = false;
        try {
            // Only value is bound, while table and field are inserted into the SQL text.
            Cursor cursor = db.rawQuery("SELECT " + field + " FROM " + tableName + " WHERE " + field + "= ? LIMIT 0, 1", new String[]{String.valueOf(value)});
            isExist = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    @Override
    public synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * A failed copy is only printed and the open is still attempted, and every call returns a new
     * handle.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (!checkDataBase()) {
            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
    }

}
