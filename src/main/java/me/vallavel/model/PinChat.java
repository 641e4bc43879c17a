/*
 * Builds the request that pins one chat; the chat id goes under the key id as a string, not under
 * chat_id.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PinChat implements Packet {

    private final long chatId;

    public PinChat(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", ACTION_PIN_CHAT);
        result.put("id", String.valueOf(chatId));
        return result;
    }
}
