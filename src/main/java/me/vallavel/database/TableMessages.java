/*
 * Keeps chat messages in the "messages" table. Each row has a local autoincrement _id and a server
 * id, and every row is tagged with the signed-in user. addMessage merges incoming messages by
 * server id, while updates and deletes find rows by local _id. List reads go through the private
 * getMessages, which takes rows newest first in SQL so LIMIT keeps the newest, then sorts them
 * again in memory. Unread queries leave out the user's own messages, and changes are broadcast
 * through Presenter when asked for.
 */
package me.vallavel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendevia.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.Const;

public class TableMessages extends Table {
    private static final String TABLE = "messages";

    /**
     * Eager singleton, but the constructor is protected, so subclasses can still be created.
     */
    private static final TableMessages sInstance = new TableMessages();

    public static TableMessages getInstance() {
        return sInstance;
    }

    public static final class Columns {
        public static final String _ID = "_id";
        public static final String ID = "id";
        public static final String CHAT_ID = "chat_id";
        public static final String TEXT = "text";
        public static final String CREATED = "date";
        public static final String STATUS = "status";
        public static final String USER = "owner";
        public static final String CURRENT_USER = "user";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_THUMB_PATH = "file_thumb_path";
    }

    /**
     * Newest date first, with ties broken by higher server id. This matters mainly for which rows
     * LIMIT keeps, since results are sorted again in memory.
     */
    public static final String SORT_ORDER = Columns.CREATED + " DESC, " + Columns.ID + " DESC";
    /**
     * Page size used by getMessages(chatId, firstMessageId).
     */
    public static final String LIMIT = "20";

    protected TableMessages() {
    }

    @Override
    public String getName() {
        return TABLE;
    }

    @Override
    public String getCreateSql() {
        TableBuilder builder = new TableBuilder(TABLE);
        // _id is the only unique key. The server id is not unique, so lookups by server id take
        // whichever matching row comes first.
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns._ID).setPrimaryKey().setAutoincrement());
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.ID));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.CHAT_ID));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.CREATED));
        builder.addColumn(TableBuilder.Column.createIntColumn(Columns.STATUS));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.TEXT));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.USER));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.CURRENT_USER));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.FILE_PATH));
        builder.addColumn(TableBuilder.Column.createTextColumn(Columns.FILE_THUMB_PATH));
        return builder.build();
    }

    /**
     * _id is left out, so an insert gets a fresh local id and an update keeps the stored one.
     * CURRENT_USER is read from the signed-in user.
     */
    protected ContentValues getContentValues(Message message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.ID, message.id);
        contentValues.put(Columns.CHAT_ID, message.chatId);
        contentValues.put(Columns.CREATED, message.created);
        contentValues.put(Columns.TEXT, message.text);
        contentValues.put(Columns.USER, message.username);
        contentValues.put(Columns.STATUS, message.status);
        contentValues.put(Columns.FILE_PATH, message.filePath);
        contentValues.put(Columns.FILE_THUMB_PATH, message.fileThumbPath);
        contentValues.put(Columns.CURRENT_USER, UserController.getInst().getUser().username);
        return contentValues;
    }

    /**
     * Sets chatId and STATUS_READ on the caller's objects themselves, then saves each one without
     * broadcasts. All inserts and updates commit together in one transaction.
     */
    public void addAll(long chatId, List<Message> messages) {
        getWritableDatabase().beginTransaction();
        for (Message message : messages) {
            message.chatId = chatId;
            message.status = Message.STATUS_READ;
            addMessage(message, false);
        }
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * A message with a positive server id that is already stored updates that row; anything else
     * gets a new row. For example, id 57 stored with _id 4 is rewritten and 4 is returned, while
     * id 0 is always inserted. Either way message._id is set and returned.
     */
    public long addMessage(Message message, boolean withNotification) {
        ContentValues cv = getContentValues(message);

        Message existMessage = null;
        if (message.id > 0) {
            existMessage = getMessageByServerId(message.id);
        }

        if (existMessage != null) {
            message._id = existMessage._id;
            updateMessage(message, withNotification);
        } else {
            // The new row id, or -1 if the insert fails, becomes the message's local id.
            message._id = insert(null, cv);

            if (withNotification) {
                Presenter.getInst().sendViewMessage(Const.BROADCAST.MESSAGE_ADDED, message);
            }

        }

        return message._id;
    }

    /**
     * Rewrites the stored row of the message, found by its local id
     */
    public void updateMessage(Message message, boolean withNotification) {
        // message._id must already be set. Every column is rewritten, including CURRENT_USER, so
        // the row moves to the signed-in user.
        String selection = Columns._ID + " = ?";
        String[] args = new String[]{String.valueOf(message._id)};

        ContentValues cv = getContentValues(message);
        update(cv, selection, args);

        if (withNotification) {
            Presenter.getInst().sendViewMessage(Const.BROADCAST.MESSAGE_UPDATE, message);
        }
    }

    /**
     * Deletes by local _id and always broadcasts MESSAGE_DELETE, even when no row matched.
     */
    public void removeMessage(Message message) {
        String selection = Columns._ID + " = ?";
        String[] args = new String[]{String.valueOf(message._id)};
        delete(selection, args);
        Presenter.getInst().sendViewMessage(Const.BROADCAST.MESSAGE_DELETE, message);
    }

    public Message getMessageByLocalId(long localId) {
        String selection = Columns._ID + " = ?";
        String[] args = new String[]{String.valueOf(localId)};

        Cursor cursor = query(null, selection, args, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Message(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Server ids can repeat, so this returns the first matching row in no set order, or null if
     * none matches.
     */
    public Message getMessageByServerId(long id) {
        String selection = Columns.ID + " = ?";
        String[] args = new String[]{String.valueOf(id)};

        Cursor cursor = query(null, selection, args, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Message(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * LIMIT 1 applies after the SQL order, so this returns the message with the latest date and
     * then the highest server id.
     */
    public Message getLastMessage(long chatId) {
        String selection = Columns.CHAT_ID + " = ?";
        String[] args = new String[]{String.valueOf(chatId)};

        List<Message> messages = getMessages(selection, args, "1");
        if (messages != null && messages.size() > 0) {
            return messages.get(0);
        }
        return null;
    }

    /**
     * Not filtered by user, so rows saved under any account in this chat are included.
     */
    public List<Message> getSendingMessages(long chatId) {
        String selection = Columns.CHAT_ID + " = ? AND " +
                Columns.STATUS + " = ?";
        String[] args = new String[]{
                String.valueOf(chatId),
                String.valueOf(Message.STATUS_SENDING)};
        return getMessages(selection, args, null);
    }

    /**
     * Covers every chat of the current user.
     */
    public List<Message> getErrorMessages() {
        final User user = UserController.getInst().getUser();
        String selection = Columns.STATUS + " = ? AND " + Columns.CURRENT_USER + " = ?";
        String[] args = new String[]{String.valueOf(Message.STATUS_ERROR), user.username};
        return getMessages(selection, args, null);
    }

    /**
     * Counts rows in the chat that are not READ, belong to the current user's copy and were
     * written by someone else. count(id) skips rows whose id is NULL, and no cursor gives 0.
     */
    public int getUnreadMessagesCount(long chatId) {
        final User user = UserController.getInst().getUser();
        String selection = Columns.CHAT_ID + " = ? AND " +
                Columns.STATUS + " <> ? AND " +
                Columns.CURRENT_USER + " = ? AND " +
                Columns.USER + " <> ?";
        String[] args = new String[]{
                String.valueOf(chatId), String.valueOf(Message.STATUS_READ),
                user.username, user.username};

        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"count(id)"},
                selection, args, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            closeCursor(cursor);
        }

        return 0;
    }

    /**
     * Uses the same filter as getUnreadMessagesCount but returns the rows, with no limit.
     */
    public List<Message> getUnreadMessages(long chatId) {
        final User user = UserController.getInst().getUser();
        String selection = Columns.CHAT_ID + " = ? AND " +
                Columns.STATUS + " <> ? AND " +
                Columns.CURRENT_USER + " = ? AND " +
                Columns.USER + " <> ?";
        String[] args = new String[]{
                String.valueOf(chatId), String.valueOf(Message.STATUS_READ),
                user.username, user.username};
        return getMessages(selection, args, null);
    }

    /**
     * Pages backwards through a chat. A firstMessageId of -1 means the first page: it becomes
     * Long.MAX_VALUE so that every id passes, including 0. Any other value keeps only ids between
     * 0 and firstMessageId, both excluded, so messages without a server id appear only on the
     * first page. For example, 120 selects ids 1 to 119, and the newest 20 by date are kept.
     */
    public List<Message> getMessages(long chatId, long firstMessageId) {

        StringBuilder selectionSb = new StringBuilder();
        selectionSb.append(TableMessages.Columns.CHAT_ID + " = ?");
        selectionSb.append(" AND ");
        selectionSb.append(TableMessages.Columns.ID + " < ?");

        if (firstMessageId == -1) {
            firstMessageId = Long.MAX_VALUE;
        } else {
            selectionSb.append(" AND ");
            selectionSb.append(TableMessages.Columns.ID + " > 0");
        }

        String[] args = new String[]{String.valueOf(chatId), String.valueOf(firstMessageId)};

        return getMessages(selectionSb.toString(), args, LIMIT);
    }

    /**
     * The in-memory sort replaces the SQL order: rows with server id 0 come first, then the rest
     * by server id, highest first. For example, the result could be [id 0/_id 9, id 0/_id 7, id
     * 105, id 103].
     */
    private List<Message> getMessages(String selection, String[] args, String limit) {
        Cursor cursor = query(null, selection, args,
                null, SORT_ORDER, limit);

        try {
            final List<Message> result = new ArrayList<Message>();
            while (cursor != null && cursor.moveToNext()) {
                result.add(new Message(cursor));
            }
            // Messages without a server id come first; otherwise descending by id
            Collections.sort(result, new Comparator<Message>() {
                @Override
                public int compare(Message lhs, Message rhs) {
                    // When both messages have server id 0, the higher local _id, meaning the later
                    // insert, comes first.
                    if (lhs.id == 0 && rhs.id == 0) {
                        return lhs._id > rhs._id ? -1 : lhs._id < rhs._id ? 1 : 0;
                    }
                    if (lhs.id == 0) {
                        return -1;
                    }
                    if (rhs.id == 0) {
                        return 1;
                    }
                    return lhs.id > rhs.id ? -1 : lhs.id < rhs.id ? 1 : 0;
                }
            });
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Deletes the chat's messages for every user and sends no broadcast.
     */
    public void deleteChatMessages(long chatId) {
        String selection = Columns.CHAT_ID + " = ?";
        String[] args = new String[]{String.valueOf(chatId)};
        delete(selection, args);
    }

}
