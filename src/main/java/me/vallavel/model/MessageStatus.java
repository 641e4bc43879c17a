/*
 * Carries a delivered or read receipt for one message, parsed from an incoming JSON event and
 * written back with the same keys id, owner and d_state.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageStatus implements Packet {

    /**
     * These are the wire values of d_state and differ from Message's STATUS_ numbers; READ is 2
     * here but 6 in Message.
     */
    public static final int DELIVERED = 1;
    public static final int READ = 2;

    public final long messageId;
    public final String owner;
    public final int status;

    public MessageStatus(long messageId, String owner, int status) {
        this.messageId = messageId;
        this.owner = owner;
        this.status = status;
    }

    /**
     * Missing keys give 0 for messageId and status and "" for owner.
     */
    public MessageStatus(JSONObject json) {
        messageId = json.optLong("id");
        owner = json.optString("owner");
        status = json.optInt("d_state");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("action", ACTION_MESSAGE_STATUS);
        result.put("id", messageId);
        result.put("owner", owner);
        result.put("d_state", status);

        return result;
    }
}
