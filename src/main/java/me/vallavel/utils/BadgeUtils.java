/*
 * Stores the badge count as an int preference under Const.PREFS.BADGE and reads 0 when none has
 * been saved; PreferencesManager must be initialised first.
 */
package me.vallavel.utils;

import com.zendevia.asyncmvp.core.PreferencesManager;

/**
 * The count of unread messages that arrived while the app was in the background.
 */
public class BadgeUtils {

    public static int getBadge() {
        return PreferencesManager.getInst().get(Const.PREFS.BADGE, 0);
    }

    public static void setBadge(int badge) {
        PreferencesManager.getInst().put(Const.PREFS.BADGE, badge);
    }
}
