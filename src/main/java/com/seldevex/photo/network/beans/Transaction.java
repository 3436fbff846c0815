/*
 * Holds one transaction record from JSON: its owner, value, type and provider, whether it
 * succeeded, and a nested TransactionResult. createdAt stays a string, unlike the Long timestamps
 * in Task.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Transaction implements Serializable {
        @Expose @SerializedName("_id")           public String id;
        @Expose @SerializedName("userId")        public String userId;
        @Expose @SerializedName("createdAt")     public String createdAt;
        /**
         * This is a Boolean, so it is null when the JSON omits it, and callers must handle that
         * case.
         */
        @Expose @SerializedName("isSucceeded")   public Boolean isSucceeded;
        @Expose @SerializedName("value")         public Double value;
        @Expose @SerializedName("type")          public String type;
        @Expose @SerializedName("provider")      public String provider;
        @Expose @SerializedName("result")        public TransactionResult result;


}
