/*
 * Reads and writes the notification, vibration and sound preferences under fixed
 * PreferencesManager keys.
 */
package me.vallavel.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.zendevia.asyncmvp.core.PreferencesManager;

public class Settings {

    public static void setNotificationsEnabled(boolean value) {
        PreferencesManager.getInst().put("notifications_enabled", value);
    }

    public static boolean isNotificationsEnabled() {
        // Notifications default to on.
        return PreferencesManager.getInst().get("notifications_enabled", true);
    }

    public static void setVibrateEnabled(boolean value) {
        PreferencesManager.getInst().put("vibrate_enabled", value);
    }

    public static boolean isVibrateEnabled() {
        // Vibration defaults to off.
        return PreferencesManager.getInst().get("vibrate_enabled", false);
    }

    public static void setSound(Uri uri) {
        // Stored as the URI string; a null URI clears it.
        PreferencesManager.getInst().put("sound_uri", uri == null ? null : uri.toString());
    }

    public static Uri getSound() {
        String url = PreferencesManager.getInst().get("sound_uri", null);
        // An unset or empty value means no sound, returned as null.
        return !TextUtils.isEmpty(url) ? Uri.parse(url) : null;
    }

}
