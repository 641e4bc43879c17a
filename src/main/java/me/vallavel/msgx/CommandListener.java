/*
 * Callback given a command's action name and its full JSON packet.
 */
package me.vallavel.msgx;

import org.json.JSONObject;

public interface CommandListener {
    void onCommand(String action, JSONObject data);
}
