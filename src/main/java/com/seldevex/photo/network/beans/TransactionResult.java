/*
 * Holds a transaction's outcome from JSON: a hash read from the capitalized key TxHash, and an
 * error string.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionResult  implements Serializable {
        @Expose @SerializedName("TxHash") public String txHash;
        @Expose @SerializedName("error") public String error;

}
