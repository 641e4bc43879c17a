/*
 * Serialises a token as a JSON object with action ACTION_UPDATE_TOKEN and key "token";
 * JSONObject.put drops the key for a null token.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTokenPacket implements Packet {

    private final String token;

    public UpdateTokenPacket(String token) {
        this.token = token;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", ACTION_UPDATE_TOKEN);
        result.put("token", token);
        return result;
    }
}
