/*
 * Keeps chats in the "chats" table, keyed by the chat's id and tagged with the username of the
 * signed-in user so that one table holds chats for several accounts. Every write goes through the
 * eager singleton. After each add or update, Presenter sends a broadcast with the Chat object so
 * that views can refresh. Reads build Chat objects straight from cursor rows.
 */
package me.vallavel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zendevia.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import me.vallavel.model.Chat;
import me.vallavel.model.UserController;
import me.vallavel.utils.Const;

public class TableChats extends Table {
    private static final String TABLE = "chats";

    public static final class Columns {
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String CREATED = "date";
        public static final String AVATARS = "avatars";
        public static final String HIDDEN = "hidden";
        public static final String USER = "user";
        public static final String OWNER = "owner";
    }

    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static final TableChats sInstance = new TableChats();

    public static TableChats getInstance() {
        return sInstance;
    }

    private TableChats() {
    }

    @Override
    public String getName() {
        return TABLE;
    }

    @Override
    public String getCreateSql() {
        TableBuilder builder = new TableBuilder(TABLE);
        // Because ID is the primary key, a second insert of the same id clashes, and
        // addOrReplaceChat relies on that to replace the row.
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.ID).setPrimaryKey().setNotNull());
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.TITLE));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.CREATED));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.AVATARS));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.USER));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.HIDDEN));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.OWNER));
        return builder.build();
    }

    /**
     * The USER column comes from UserController, not from the chat, so a signed-in user must exist
     * because its username is read directly.
     */
    public static ContentValues getContentValues(Chat chat) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableChats.Columns.ID, chat.id);
        contentValues.put(TableChats.Columns.TITLE, chat.title);
        contentValues.put(TableChats.Columns.CREATED, chat.created);
        contentValues.put(TableChats.Columns.AVATARS, chat.avatars);
        contentValues.put(TableChats.Columns.HIDDEN, chat.hidden);
        contentValues.put(TableChats.Columns.USER, UserController.getInst().getUser().username);
        contentValues.put(Columns.OWNER, chat.owner);
        return contentValues;
    }

    public void addOrReplaceChat(Chat chat) {
        ContentValues cv = getContentValues(chat);
        // CONFLICT_REPLACE removes the clashing row and inserts a full new one, so every column,
        // including USER, is taken from this chat and the current user.
        insertWithOnConflict(null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        Presenter.getInst().sendViewMessage(Const.BROADCAST.CHAT_ADDED, chat);
    }

    /**
     * Writes only the fields that carry a value. An empty title, or -1 for avatars or hidden,
     * means keep the stored value, and CREATED, OWNER and USER are never changed here. For
     * example, a chat with title "", avatars 3 and hidden -1 updates only AVATARS.
     */
    public void updateChat(Chat chat) {
        String selection = Columns.ID + " = ?";
        String[] args = new String[]{String.valueOf(chat.id)};

        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(chat.title)) {
            cv.put(TableChats.Columns.TITLE, chat.title);
        }
        if (chat.avatars != -1) {
            cv.put(TableChats.Columns.AVATARS, chat.avatars);
        }
        if (chat.hidden != -1) {
            cv.put(TableChats.Columns.HIDDEN, chat.hidden);
        }
        // The row is matched by id alone, whichever user it is tagged with.
        update(cv, selection, args);

        Presenter.getInst().sendViewMessage(Const.BROADCAST.CHAT_UPDATE, chat);
    }

    /**
     * With withHidden false, only rows whose HIDDEN is not 1 are returned. Rows come back in no
     * set order because no sort order is passed.
     */
    public List<Chat> getChats(String username, boolean withHidden) {
        String selection = Columns.USER + " = ?";
        if (!withHidden) {
            selection += " AND " + Columns.HIDDEN + " <> 1";
        }
        String[] args = new String[]{username};

        Cursor cursor = query(null, selection, args, null, null, null);
        try {
            final List<Chat> result = new ArrayList<Chat>();
            // A null cursor or no matching rows gives an empty list, never null.
            while (cursor != null && cursor.moveToNext()) {
                result.add(new Chat(cursor));
            }
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Looks up by id with no user filter and returns null when no row matches.
     */
    public Chat getChat(long id) {
        String selection = Columns.ID + " = ?";
        String[] args = new String[]{String.valueOf(id)};

        Cursor cursor = query(null, selection, args, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Chat(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

}
