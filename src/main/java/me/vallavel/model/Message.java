/*
 * Models one chat message with its delivery status, built from server JSON, a local cursor or a
 * Parcel, and also acts as the outgoing send packet. _id is the local row id and drives equals and
 * hashCode, while id is the server id. isImage decides the payload of toJson and which field
 * equalsContent and getClipText use. getStatusIcon maps the STATUS_ values to drawable ids.
 */
package me.vallavel.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import me.vallavel.R;
import me.vallavel.utils.BaseCreator;
import me.vallavel.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable, Packet {

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_POSTING_IMAGE = 1;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_SENT = 4;
    public static final int STATUS_DELIVERED = 5;
    public static final int STATUS_READ = 6;

    /**
     * Messages built from JSON or the empty constructor keep _id 0 until it is set.
     */
    public long id, chatId, created, _id;
    public int status = STATUS_DEFAULT;
    /**
     * Only the JSON constructor changes sound; Parcel and cursor do not carry it, so those copies
     * reset to true. No constructor sets fileType.
     */
    public boolean sound = true;

    public String username, text, filePath, fileThumbPath, fileType;

    public Message() {

    }

    /**
     * Server replies use either id or message_id, and either image_ or file_ path keys; the image_
     * keys win when both are present.
     */
    public Message(JSONObject jsonObject) {
        if (jsonObject.has("id")) {
            id = jsonObject.optLong("id");
        } else {
            id = jsonObject.optLong("message_id");
        }
        chatId = jsonObject.optLong("chat_id");
        created = DateUtils.parseDate(jsonObject.optString("created"));
        username = jsonObject.optString("username");
        text = jsonObject.optString("text");

        if (jsonObject.has("image_path")) {
            filePath = jsonObject.optString("image_path");
        } else {
            filePath = jsonObject.optString("file_path");
        }

        if (jsonObject.has("image_thumb_path")) {
            fileThumbPath = jsonObject.optString("image_thumb_path");
        } else {
            fileThumbPath = jsonObject.optString("file_thumb_path");
        }

        // sound is false only when the field is present and not 1: 0 gives false, a missing key
        // gives true.
        sound = jsonObject.optInt("sound", 1) == 1;
    }

    /**
     * Order must mirror writeToParcel: _id, id, chatId, created, username, text, status, filePath,
     * fileThumbPath.
     */
    public Message(Parcel source) {
        _id = source.readLong();
        id = source.readLong();
        chatId = source.readLong();
        created = source.readLong();
        username = source.readString();
        text = source.readString();
        status = source.readInt();
        filePath = source.readString();
        fileThumbPath = source.readString();
    }

    public Message(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex("_id"));
        id = cursor.getLong(cursor.getColumnIndex("id"));
        chatId = cursor.getLong(cursor.getColumnIndex("chat_id"));
        created = cursor.getLong(cursor.getColumnIndex("date"));
        // The owner column fills username.
        username = cursor.getString(cursor.getColumnIndex("owner"));
        text = cursor.getString(cursor.getColumnIndex("text"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        filePath = cursor.getString(cursor.getColumnIndex("file_path"));
        fileThumbPath = cursor.getString(cursor.getColumnIndex("file_thumb_path"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(id);
        dest.writeLong(chatId);
        dest.writeLong(created);
        dest.writeString(username);
        dest.writeString(text);
        dest.writeInt(status);
        dest.writeString(filePath);
        dest.writeString(fileThumbPath);
    }

    /**
     * Compares the local _id only, so two messages both still at _id 0 are equal whatever their
     * content.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Message && ((Message) o)._id == _id;
    }

    @Override
    public int hashCode() {
        return ((Long)_id).hashCode();
    }

    /**
     * Compares what the user sees: two images by full file path, two text messages by text, and an
     * image never matches a text. Two texts of "hi" with different ids give true.
     */
    public boolean equalsContent(Message msg) {
        if (msg.isImage() && isImage()) {
            return msg.filePath.equals(filePath);
        } else if (!msg.isImage() && !isImage()) {
            return msg.text.equals(text);
        } else {
            return false;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        if (isImage()) {
            result.put("action", ACTION_IMAGE_SEND);
            result.put("image_path", filePath);
            result.put("image_thumb_path", fileThumbPath);
        } else {
            result.put("action", ACTION_MESSAGE_SEND);
            result.put("text", text);
        }
        result.put("chat_id", String.valueOf(chatId));

        return result;
    }

    /**
     * Both paths must be non-empty; a message with only filePath set counts as text.
     */
    public boolean isImage() {
        return !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileThumbPath);
    }

    /**
     * DELIVERED and any value outside the constants leave result at 0, so no drawable id is
     * returned for them.
     */
    public int getStatusIcon() {
        int result = 0;

        switch (status) {
            case Message.STATUS_DEFAULT:
            case Message.STATUS_POSTING_IMAGE:
            case Message.STATUS_SENDING:
                result = R.drawable.ic_status_sending;
                break;
            case Message.STATUS_ERROR:
                result = R.drawable.ic_status_error;
                break;
            case Message.STATUS_SENT:
                result = R.drawable.ic_status_sent;
                break;
            case Message.STATUS_DELIVERED:
                break;
            case Message.STATUS_READ:
                result = R.drawable.ic_status_read;
                break;
        }

        return result;
    }

    /**
     * Builds "[sender]:content": username u1 with text hi gives "[u1]:hi", and an image puts its
     * file path where the text would go.
     */
    public String getClipText() {
        return String.format(Locale.getDefault(), "[%s]:%s", username, isImage() ? filePath : text);
    }

    public static final BaseCreator<Message> CREATOR = new BaseCreator<Message>() {

        @Override
        public Message createFromJson(JSONObject jsonObject) {
            return new Message(jsonObject);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }
    };
}
