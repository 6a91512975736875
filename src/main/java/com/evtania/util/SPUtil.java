/*
 * Static helpers that store and read single booleans, ints and floats in the default
 * SharedPreferences. They reach those preferences through ContextKeeper's context, so they need
 * GuitarApp.onCreate to have run.
 */
package com.evtania.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.ChordListenerDelegate;

/**
 * Reads and writes the app's default SharedPreferences.
 */
public class SPUtil {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ChordListenerDelegate.ContextKeeper.getContext());
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }
}
