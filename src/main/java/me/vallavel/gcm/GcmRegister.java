/*
 * Obtains a Google Cloud Messaging registration token once for each app version code and keeps it
 * in preferences together with that version. registerIfNeeded runs the blocking registration on an
 * AsyncTask, but only when getPushToken finds no usable token. When a new token is stored, it
 * calls MsgxServiceHelper.updateToken on the main thread.
 */
package me.vallavel.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zendevia.asyncmvp.core.PreferencesManager;

import java.io.IOException;

import me.vallavel.app.MsgxApplication;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.utils.L;

public class GcmRegister {

    public static void registerIfNeeded() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String pushToken = getPushToken();
                // A usable token makes the task return false, so updateToken is not called again.
                if (TextUtils.isEmpty(pushToken)) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MsgxApplication.getInstance());
                    try {
                        // register blocks on the network; on IOException nothing is stored, so the
                        // next call tries again.
                        storePushToken(gcm.register("YOUR_GCM_SENDER_ID"));
                        return true;
                    } catch (IOException e) {
                        L.e(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                // onPostExecute runs on the main thread after doInBackground, which always returns
                // a non-null Boolean.
                if (registered) {
                    MsgxServiceHelper.updateToken();
                }
            }
        }.execute();
    }

    public static String getPushToken() {
        String pushToken = PreferencesManager.getInst().get("push_token", "");
        if (pushToken.isEmpty()) {
            pushToken = null;
        } else {
            // The Integer.MIN_VALUE default means a token stored without a version does not match
            // an ordinary version code, so it counts as absent.
            int registeredAppVersion = PreferencesManager.getInst().get("app_version", Integer.MIN_VALUE);
            int currentAppVersion = getAppVersion();
            if (registeredAppVersion != currentAppVersion) {
                pushToken = null; // token valid only if saved for current version
            }
        }
        return pushToken;
    }

    private static void storePushToken(String token) {
        // The version and the token are always written together, so a later version check refers
        // to this token.
        PreferencesManager.getInst().put("app_version", getAppVersion());
        PreferencesManager.getInst().put("push_token", token);
    }

    private static int getAppVersion() {
        try {
            Context context = MsgxApplication.getInstance();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode from this app's own package info; the only failure path is rethrown as a
            // RuntimeException.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
