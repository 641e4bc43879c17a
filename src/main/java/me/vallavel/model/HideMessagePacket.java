/*
 * Wraps one Message and turns it into a hide request that names its chat and its server id.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HideMessagePacket implements Packet {

    private Message message;

    public HideMessagePacket(Message message) {
        this.message = message;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("action", ACTION_HIDE_MESSAGE);
        // Unlike HideChatPacket, both ids are written as JSON numbers, not strings.
        result.put("chat_id", message.chatId);
        result.put("id", message.id);

        return result;
    }
}
