/*
 * Holds a user profile parsed from JSON, including a flat map of extra key/value pairs, and writes
 * the core fields back out as a JSON string. getAvatarUrl builds an avatar URL from the REST base
 * plus a username, and Chat uses it for its owner.
 */
package me.vallavel.model;

import java.util.HashMap;
import java.util.Iterator;

import me.vallavel.api.RestApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String POSTFIX = "@messenger.example";

    public String username, email, phone, description, lastSeen, password;
    /**
     * Stays null unless the JSON has a non-empty optional array.
     */
    public HashMap<String, String> optional;

    public User(JSONObject json) {
        username = json.optString("username");
        email = json.optString("email");
        phone = json.optString("phone");
        description = json.optString("description");
        lastSeen = json.optString("last_seen");
        // password starts null, so a missing password key leaves it null, unlike the other fields,
        // which become "".
        password = json.optString("password", password);

        JSONArray array = json.optJSONArray("optional");

        if (array != null && array.length() > 0) {
            if (optional == null) {
                optional = new HashMap<String, String>();
            }

            // Each array entry is an object whose keys are merged into one map, so a key repeated
            // in a later entry overwrites the earlier value: [{"a":"1"},{"a":"2"}] gives a=2.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                Iterator<String> itor = object.keys();

                String key;
                while (itor.hasNext()) {
                    key = itor.next();
                    optional.put(key, object.optString(key));
                }
            }
        }
    }

    /**
     * Writes only the six string fields and leaves optional out; a null field such as a missing
     * password drops its key, and a JSONException returns null.
     */
    public String toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("email", email);
            jsonObject.put("phone", phone);
            jsonObject.put("description", description);
            jsonObject.put("last_seen", lastSeen);
            jsonObject.put("password", password);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Appends the fixed POSTFIX to the username with no separator added.
     */
    public String getUsernameWithPostfix() {
        return username + POSTFIX;
    }

    public static String getAvatarUrl(String username) {
        return RestApiClient.URL_AVATARS + username;
    }
}
