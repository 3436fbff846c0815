/*
 * Holds the user's profile as JSON gives it: name, e-mail, payout addresses, GDPR consent, avatar
 * URL, earnings and balance. The paypalEmail key maps to payPalAddress, and Gson leaves any field
 * that the JSON omits as null.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @Expose @SerializedName("name")            public String name;
    @Expose @SerializedName("email")           public String email;
    @Expose @SerializedName("paypalEmail")     public String payPalAddress;
    @Expose @SerializedName("ethereumAddress") public String ethereumAddress;
    @Expose @SerializedName("isGdprAccepted")  public Boolean isGdprAccepted;

    @Expose @SerializedName("avatarUrl")       public String avatarUrl;

    @Expose @SerializedName("earnings")        public Double earnings;
    @Expose @SerializedName("balance")         public Double balance;

    @Expose @SerializedName("createdAt")       public String createdAt;

}
