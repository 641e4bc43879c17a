/*
 * Lazily created SQLiteOpenHelper singleton for msgx.db, on the application context. When a new
 * file is first opened, onCreate runs the CREATE TABLE statements from TableChats and then from
 * TableMessages.
 */
package me.vallavel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.vallavel.app.MsgxApplication;

/**
 * The app's database, holding the chats and messages tables.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "msgx.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on existing
     * databases.
     */
    private static final int VERSION = 1;

    private static Database sInstance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Synchronized, so threads racing on first use still end up with one helper.
     */
    public static synchronized Database getInstance() {
        if (sInstance == null) {
            sInstance = new Database(MsgxApplication.getInstance());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TableChats.getInstance().getCreateSql());
        db.execSQL(TableMessages.getInstance().getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
