/*
 * Gives each table a shared base over the single Database instance. A subclass supplies only its
 * table name and create script. The protected helpers pass every query, insert, update and delete
 * to the readable or writable SQLiteDatabase with that name filled in.
 */
package me.vallavel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Table {

    /**
     * Returns name of table
     */
    public abstract String getName();

    /**
     * Returns script to create table
     */
    public abstract String getCreateSql();

    /**
     * The handle is fetched from Database.getInstance() on every call, so no table object keeps
     * its own database reference.
     */
    protected SQLiteDatabase getWritableDatabase() {
        return Database.getInstance().getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        return Database.getInstance().getReadableDatabase();
    }

    /**
     * The having argument is always passed as null, so callers can group rows but cannot filter
     * the groups.
     */
    protected Cursor query(String[] projection, String selection,
                           String[] selectionArgs, String groupBy, String sortOrder, String limit) {
        return getReadableDatabase().query(getName(), projection, selection,
                selectionArgs, groupBy, null, sortOrder, limit);
    }

    /**
     * The result is the new row id, or -1 if SQLiteDatabase fails the insert.
     */
    protected long insert(String nullColumnHack, ContentValues values) {
        return getWritableDatabase().insert(getName(), nullColumnHack, values);
    }

    protected long insertWithOnConflict(String nullColumnHack, ContentValues initialValues,
                                        int conflictAlgorithm) {
        return getWritableDatabase().insertWithOnConflict(getName(), nullColumnHack, initialValues,
                conflictAlgorithm);
    }

    protected int delete(String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(getName(), whereClause, whereArgs);
    }

    protected int update(ContentValues values, String whereClause,
                         String[] whereArgs) {
        // CONFLICT_NONE gives a plain UPDATE, so a constraint clash fails the statement instead of
        // replacing or ignoring rows.
        return updateWithOnConflict(values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_NONE);
    }

    protected int updateWithOnConflict(ContentValues values, String whereClause,
                                       String[] whereArgs, int conflictAlgorithm) {
        return getWritableDatabase().updateWithOnConflict(getName(), values, whereClause, whereArgs,
                conflictAlgorithm);
    }

    /**
     * Accepts null and swallows any close failure, so it can run in finally blocks without
     * replacing the caller's return value.
     */
    protected void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
    }
}
