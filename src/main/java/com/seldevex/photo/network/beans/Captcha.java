/*
 * Key and token pair nested in the sign-in, registration and password-reset bodies. Its fluent
 * setters return the instance, so they chain, as in new Captcha().key(k).token(t).
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Captcha {

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("token")
    private String token;

}
