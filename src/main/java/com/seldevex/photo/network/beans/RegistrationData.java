/*
 * Account-creation request body serialized by Gson. It carries the email, password and device id,
 * the name, country, city and address, a utmSource value and a nested Captcha. Lombok adds a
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
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode
@ToString
public class RegistrationData {

    @Expose
    @SerializedName("email")
    String email;

    @Expose
    @SerializedName("password")
    String password;

    @Expose
    @SerializedName("deviceId")
    String deviceId;

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("country")
    String country;

    @Expose
    @SerializedName("city")
    String city;

    @Expose
    @SerializedName("address")
    String address;

    @Expose
    @SerializedName("utmSource")
    String utmSource;

    @Expose
    @SerializedName("captcha")
    Captcha captcha;
}
