/*
 * Groups a token type with an access token and a refresh token, each one a Token read from JSON.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tokens {
    @Expose @SerializedName("tokenType")     public String tokenType;
    @Expose @SerializedName("accessToken")   public Token accessToken;
    @Expose @SerializedName("refreshToken")  public Token refreshToken;

}
