/*
 * Stores, reads and removes the messaging token under one fixed key in the app-wide preferences
 * store. getToken returns whatever that store holds for the key.
 */
package com.seldevex.photo.fcm;

import com.seldevex.photo.utils.SharedPreferences;

public class FirebaseUtils {

    private static final String FIREBASE_TOKEN = "firebase_token";

    public static void saveToken(String token) {
        SharedPreferences.global().put(FIREBASE_TOKEN, token);
    }

    public static String getToken() {
        return SharedPreferences.global().get(FIREBASE_TOKEN);
    }

    public static void clearToken() {
        SharedPreferences.global().remove(FIREBASE_TOKEN);
    }
}
