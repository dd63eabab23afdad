/*
 * Holds one private SharedPreferences file behind a static instance. initialize must run before
 * getInstance, which returns null until then, and each setter writes one key and saves it with
 * apply.
 */
package com.common.module.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store. Kotlin callers reach it as {@code AppPref.instance} and as
 * {@code AppPref.getInstance()}, and read it through {@code sharedPreferences}.
 */
public class AppPref {

    private static final String PREF_NAME = "phone_compatibility_pref";

    public static AppPref instance;

    private final SharedPreferences sharedPreferences;

    private AppPref(Context context) {
        // Taking the application context keeps any activity passed in from being held.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        instance = new AppPref(context);
    }

    public static AppPref getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setValue(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void setValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
