/*
 * Wraps one SQLite table that maps a text key to a text response. The helper opens or creates the
 * database on first use, running onCreate to make the table, and each method then gets a readable
 * or writable database from it. saveData and getData meet through the key, with at most one row
 * per key.
 */
package cn.bratatro.common.conn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store of the responses the connector received, keyed by request, so that they can
 * be read back while offline.
 */
public class ConnectorDatabank {

    /**
     * The file name is the fully qualified class name plus ".db".
     */
    private static final String DB_NAME = ConnectorDatabank.class.getName() + ".db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "databank";
    private static final String COL_KEY = "data_key";
    private static final String COL_DATA = "data";

    private final SQLiteOpenHelper databaseHelper;

    public ConnectorDatabank(Context context) {
        databaseHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // The key column is the primary key, which is what lets saveData replace a row
                // instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_KEY + " TEXT PRIMARY KEY, "
                        + COL_DATA + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * @return the response saved under the key, or null if there is none
     */
    public String getData(String key) {
        String data = null;
        Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[]{COL_DATA},
                COL_KEY + " = ?", new String[]{key}, null, null, null);
        // The cursor is closed in finally so it is released even if reading the column throws.
        try {
            if (cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    /**
     * Saves the response under the key, replacing any saved before.
     */
    public void saveData(String key, String response) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_DATA, response);
        databaseHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes every saved response.
     */
    public void deleteData() {
        // Only the rows are deleted; the table stays, so saveData keeps working afterwards.
        databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    public void closeDatabank() {
        databaseHelper.close();
    }
}
