/*
 * Single holder for the signed-in user and the auth token, keeping each in memory and in
 * PreferencesManager under "user" and "user_token". The store methods write both places together,
 * and the getters read preferences only while the in-memory copy is null. Clearing goes through
 * the store methods with null.
 */
package me.vallavel.model;

import android.text.TextUtils;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController {

    private static final Object sLock = new Object();
    private static UserController sInstance;

    private String mToken;
    private User mUser;

    private UserController() {

    }

    /**
     * Lazily creates the one instance and checks again inside the lock, so a thread that waited on
     * the lock does not make a second one.
     */
    public static UserController getInst() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new UserController();
                }
            }
        }
        return sInstance;
    }


    public void storeUser(User user) {
        mUser = user;

        // The user is saved as the JSON from User.toJson, so the optional map is not kept across
        // restarts.
        PreferencesManager.getInst().put("user", user != null ? user.toJson() : null);
    }

    public void storeToken(String token) {
        mToken = token;

        PreferencesManager.getInst().put("user_token", token);
    }

    public User getUser() {
        if (mUser == null) {
            String json = PreferencesManager.getInst().get("user", null);
            try {
                // An empty or missing entry leaves mUser null, so preferences are read again on
                // each call until a user is stored.
                mUser = !TextUtils.isEmpty(json) ? new User(new JSONObject(json)) : null;
            } catch (JSONException e) {
                // Unreadable stored JSON also returns null without caching anything.
                return null;
            }
        }
        return mUser;
    }

    public String getToken() {
        if (mToken == null) {
            // A null token after this read means none is stored.
            mToken = PreferencesManager.getInst().get("user_token", null);
        }
        return mToken;
    }

    public void clearUser() {
        storeUser(null);
    }

    public void clearToken() {
        storeToken(null);
    }
}
