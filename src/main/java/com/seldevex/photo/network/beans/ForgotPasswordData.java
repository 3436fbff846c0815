/*
 * Password-reset request body holding an email and a Captcha, serialized by Gson. The
 * package-private fields are reached through Lombok's chaining fluent accessors, such as
 * email(String).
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
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode
@ToString
public class ForgotPasswordData {

    @Expose
    @SerializedName("email")
    String email;

    @Expose
    @SerializedName("captcha")
    Captcha captcha;
}
