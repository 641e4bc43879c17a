/*
 * String helpers: capitalize upper-cases only the first character, and equalsString treats null
 * and empty strings as equal to each other.
 */
package me.vallavel.utils;

import android.text.TextUtils;

public class StringUtils {

    public static String capitalize(String s) {
        return !TextUtils.isEmpty(s) ? (s.substring(0,1).toUpperCase() + s.substring(1)) : s;
    }

    public static boolean equalsString(String s1, String s2) {
        // A null and "" compare equal here, unlike String.equals.
        if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2) ) {
            return true;
        } else if (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2)) {
            return s1.equals(s2);
        }

        return false;
    }
}
