package com.seldevex.photo.utils;

import android.content.Context;

import com.securepreferences.SecurePreferences;

/**
 * The app's two encrypted preference files. environment() holds the session and the user's data
 * (tokens, email, settings); global() holds what belongs to the device and outlives a session (the
 * messaging token). Values are strings; init must run before either is used.
 */
public class SharedPreferences {

    private static Store environment;
    private static Store global;

    public static void init(Context context) {
        environment = new Store(context, "environment");
        global = new Store(context, "global");
    }

    public static Store environment() {
        return environment;
    }

    public static Store global() {
        return global;
    }

    public static class Store {
        private final SecurePreferences preferences;

        Store(Context context, String name) {
            // No password: the library keeps a generated key in the file itself.
            preferences = new SecurePreferences(context, (String) null, name);
        }

        public SecurePreferences.Editor editor() {
            return preferences.edit();
        }

        public boolean has(String key) {
            return preferences.contains(key);
        }

        /** Null when the key is absent. */
        public String get(String key) {
            return preferences.getString(key, null);
        }

        public void put(String key, String value) {
            editor().putString(key, value).apply();
        }

        /** Null when the key is absent; otherwise whether the stored string is "true". */
        public Boolean getBoolean(String key) {
            String value = get(key);
            return value == null ? null : Boolean.valueOf(value);
        }

        public void remove(String key) {
            editor().remove(key).apply();
        }
    }
}
