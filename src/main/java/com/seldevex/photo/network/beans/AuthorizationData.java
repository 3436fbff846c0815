/*
 * Sign-in request body that Gson writes using each field's @SerializedName key. Lombok adds a
 * no-argument constructor, chaining fluent accessors named after the fields, and value-based
 * equals, hashCode and toString.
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

@NoArgsConstructor
@Getter
@Setter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class AuthorizationData {

    @Expose
    @SerializedName("grantType")
    private String grantType;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("deviceId")
    private String deviceId;

    /**
     * Nested object written under "captcha". Gson's default settings leave it out when it is null.
     */
    @Expose
    @SerializedName("captcha")
    private Captcha captcha;

}
