/*
 * Wraps the default SharedPreferences in one process-wide instance with get and put overloads
 * chosen by the type of the default value or value. AsyncApplication creates the instance through
 * init, and getInst returns null before that. Each put opens its own editor and applies it, so the
 * write reaches disk asynchronously while later reads see it at once.
 */
package com.zendevia.asyncmvp.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default SharedPreferences.
 */
public class PreferencesManager {

    /**
     * Set only by init; a second init replaces it.
     */
    private static PreferencesManager sInstance;

    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static void init(Context context) {
        sInstance = new PreferencesManager(context);
    }

    public static PreferencesManager getInst() {
        return sInstance;
    }

    public String get(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * The overload is picked at compile time by the argument type: get(key, 0) reads an int,
     * get(key, 0L) a long, and reading a key stored as another type throws ClassCastException.
     */
    public int get(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
