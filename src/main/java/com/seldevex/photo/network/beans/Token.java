/*
 * Holds one token string and its expiry, both kept as plain strings from JSON.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Token implements Serializable {
        @Expose @SerializedName("expires")  public String expires;
        @Expose @SerializedName("token")  public String token;
}
