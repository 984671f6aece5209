/*
 * Wraps an SQLite database so that each call opens it, runs one statement and closes it again.
 * executeSql reports success as a boolean, while query and select return rows as string arrays
 * with a header row of column names first. Failures are logged rather than thrown, except when
 * opening the database inside executeSql.
 */
package app.cache.disk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util2.Logger;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper instance;
    public SQLiteDatabase database;

    public DatabaseHelper( Context context,  String name, int version) {
        super(context, name, null, version);
    }

    
    public boolean executeSql( String sql) {
        // Called before the try, so an exception from opening the database reaches the caller
        // instead of being logged.
        getWritableDatabase();

        if (!isDatabaseOpen()) {
            return false;
        }

        boolean success = false;
        try {
            this.database.execSQL(sql);
            success = true;
        } catch (Exception e) {
            Logger.logDebugException("DataBaseHelper", e);
        }finally {
            // The database is closed after every statement, so the next call reopens it.
            close();
        }

        return success;
    }

    public boolean isDatabaseOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Returns an empty list when the query yields no rows, so no header row is added in that case
     * either; after a failure partway through reading, the rows read so far are returned.
     */
    public ArrayList<String[]> query( String sql) {
        ArrayList<String[]> results = new ArrayList<String[]>();

        Cursor cursor = null;

        try {
            getWritableDatabase();
            if (!isDatabaseOpen()) {
                return results;
            }
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int columnCount = cursor.getColumnCount();
                    // the first row holds the column names
                    if (results.size() == 0) {
                        String[] columns = new String[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            columns[i] = cursor.getColumnName(i);
                        }
                        results.add(columns);
                    }

                    String[] values = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        values[i] = cursor.getString(i);
                    }
                    results.add(values);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logDebugException("DataBaseHelper", e);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
        }

        return results;
    }

    public ArrayList<String[]> select(String table, String columns) {
        // The column list and table name are pasted in as text: select("table_core", "KEY,VALUE")
        // runs SELECT KEY,VALUE FROM table_core.
        return query("SELECT " + columns + " FROM " + table);
    }

    @Override
    public synchronized void close() {
        if (isDatabaseOpen()) {
            this.database.close();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        this.database = super.getReadableDatabase();
        return this.database;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Keeps the opened database in the field that executeSql, query and close use.
        this.database = super.getWritableDatabase();
        return this.database;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Only records the new database; no tables are created here.
        this.database = database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
