/*
 * Typing notice, made from a chat id when sent and from JSON with the chat id and the typing
 * user's name when received.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TypingPacket implements Packet {

    public long chatId;
    public String username;

    public TypingPacket(long chatId) {
        this.chatId = chatId;
    }

    public TypingPacket(JSONObject json) {
        chatId = json.optLong("chat_id");
        username = json.optString("username");
    }

    /**
     * username is not written, so outgoing packets hold only the action and a numeric chat_id.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("action", ACTION_TYPING);
        result.put("chat_id", chatId);

        return result;
    }

}
