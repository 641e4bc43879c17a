/*
 * Builds the request that hides one chat, tagged with the id of the newest message the chat held
 * when the packet was made.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HideChatPacket implements Packet {

    private long id, lastMessageId;

    public HideChatPacket(Chat chat) {
        id = chat.id;
        // -1 means the chat had no last message.
        lastMessageId = chat.lastMessage != null ? chat.lastMessage.id : -1;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", ACTION_HIDE_CHAT);
        result.put("chat_id", String.valueOf(id));
        // Putting null removes the key in org.json, so without a last message the request has no
        // last_message_id; both ids go out as strings.
        result.put("last_message_id", lastMessageId == -1 ? null : String.valueOf(lastMessageId));
        return result;
    }
}
