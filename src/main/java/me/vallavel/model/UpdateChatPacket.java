/*
 * Packet type for chat updates whose toJson returns null, not an object.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChatPacket implements Packet {

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }
}
