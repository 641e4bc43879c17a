/*
 * Avatar change notice: received events name the user, while the outgoing form holds only the
 * action with no username.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAvatarPacket implements Packet {

    public String username;

    public UpdateAvatarPacket() {

    }

    public UpdateAvatarPacket(JSONObject json) {
        username = json.optString("username");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", ACTION_UPDATE_AVATAR);
        return result;
    }
}
