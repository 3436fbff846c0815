/*
 * Keeps one shared API service, built lazily from the stored tokens on first use or rebuilt by
 * setup whenever the tokens change. Calling setup with either token null clears the stored tokens
 * and drops the service, so the next call to service() builds a new one from whatever Token
 * returns.
 */
package com.seldevex.photo.network;

/**
 * Holds one lazily built SeldevexApi service shared across the app.
 */
public class Api {

    private static SeldevexApi service;

    public static SeldevexApi service() {
        if (service == null) {
            service = ServiceGenerator.createService(SeldevexApi.class, Token.accessToken(), Token.refreshToken());
        }

        return service;
    }

    public static void setup(final String accessToken, final String refreshToken) {
        if (accessToken == null || refreshToken == null) {
            Token.clearToken();
            service = null;
        } else {
            Token.saveToken(accessToken, refreshToken);
            service = ServiceGenerator.createService(SeldevexApi.class, accessToken, refreshToken);
        }
    }
}
