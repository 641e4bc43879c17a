/*
 * Stand-in for Google Cloud Messaging, the push service, which is not served here. register()
 * answers like the service: a registration token for this installation and sender, made once and
 * kept in the installation's own preferences file, so later calls return the same token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "gcm_stand_in";

    private final SharedPreferences mPreferences;

    private GoogleCloudMessaging(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        String token = mPreferences.getString(senderId, null);
        if (token == null) {
            token = senderId + ":" + UUID.randomUUID();
            mPreferences.edit().putString(senderId, token).commit();
        }
        return token;
    }
}
