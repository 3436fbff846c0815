/*
 * Stores the access and refresh tokens under the "accessToken" and "refreshToken" keys of the
 * SecurePreferences store returned by SharedPreferences.environment(). saveToken and clearToken
 * change both keys in one editor and write them with apply, which does not block the caller.
 * hasToken is true only when both keys are present.
 */
package com.seldevex.photo.network;

import com.seldevex.photo.utils.SharedPreferences;
import com.securepreferences.SecurePreferences;

public class Token {

    public static void saveToken(final String accessToken, final String refreshToken) {
        final SecurePreferences.Editor editor = SharedPreferences.environment().editor();
        editor.putString("accessToken", accessToken);
        editor.putString("refreshToken", refreshToken);
        editor.apply();
    }

    public static void clearToken() {
        final SecurePreferences.Editor editor = SharedPreferences.environment().editor();
        editor.remove("accessToken");
        editor.remove("refreshToken");
        editor.apply();
    }

    /**
     * Both keys must exist; a single stored token counts as none, which sends TokenAuthenticator
     * down its logout path.
     */
    public static boolean hasToken() {
        return SharedPreferences.environment().has("accessToken") && SharedPreferences.environment().has("refreshToken");
    }

    public static String accessToken() {
        return SharedPreferences.environment().get("accessToken");
    }

    public static String refreshToken() {
        return SharedPreferences.environment().get("refreshToken");
    }

}
