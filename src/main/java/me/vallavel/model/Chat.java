/*
 * Models one chat and moves it between three forms: server JSON, a local database cursor and an
 * Android Parcel, with CREATOR giving out the JSON and Parcel paths. Only the Parcel form carries
 * lastMessage, and no form carries unreadCount. Identity rests on the server id alone, so two Chat
 * objects with different titles but the same id count as equal.
 */
package me.vallavel.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import me.vallavel.utils.BaseCreator;
import me.vallavel.utils.DateUtils;

import org.json.JSONObject;

public class Chat implements Parcelable {

    /**
     * -1 stays when the source gives no value; the JSON constructor never sets hidden, so it is
     * always -1 on that path.
     */
    public int avatars = -1;
    public int hidden = -1;
    public int unreadCount;
    public long id;
    public long created;

    public String title;
    public String owner;

    public Message lastMessage;

    /**
     * chat_id is used when the key is present, even if id is also present; otherwise id is read.
     */
    public Chat(JSONObject jsonObject) {
        if (jsonObject.has("chat_id")) {
            id = jsonObject.optLong("chat_id");
        } else {
            id = jsonObject.optLong("id");
        }
        title = jsonObject.optString("title");
        created = DateUtils.parseDate(jsonObject.optString("created"));
        avatars = jsonObject.optInt("avatars", -1);
        owner = jsonObject.optString("owner_username");
        // Falls back to the title when owner_username is missing or empty, so getAvatar then
        // builds its URL from the title.
        owner = TextUtils.isEmpty(owner) ? title : owner;
    }

    /**
     * The date column fills created; lastMessage stays null and unreadCount 0 on this path.
     */
    public Chat(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        created = cursor.getLong(cursor.getColumnIndex("date"));
        avatars = cursor.getInt(cursor.getColumnIndex("avatars"));
        hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
        owner = cursor.getString(cursor.getColumnIndex("owner"));
    }

    /**
     * Read order must match writeToParcel exactly (id, title, created, avatars, hidden, owner,
     * lastMessage), or every field after the first mismatch is misread.
     */
    public Chat(Parcel source) {
        id = source.readLong();
        title = source.readString();
        created = source.readLong();
        avatars = source.readInt();
        hidden = source.readInt();
        owner = source.readString();
        lastMessage = source.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(created);
        dest.writeInt(avatars);
        dest.writeInt(hidden);
        dest.writeString(owner);
        dest.writeParcelable(lastMessage, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * equals and hashCode both use only id, so a chat read again from another source counts as the
     * same entry in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && ((Chat) o).id == id;
    }

    @Override
    public int hashCode() {
        return ((Long)id).hashCode();
    }

    public String getAvatar() {
        return User.getAvatarUrl(owner);
    }

    public static final BaseCreator<Chat> CREATOR = new BaseCreator<Chat>() {

        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat createFromJson(JSONObject jsonObject) {
            return new Chat(jsonObject);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
