/*
 * Profile totals read by Gson. Earnings come as a Double, while the approved, pending and rejected
 * values arrive as strings and stay unparsed.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileStatistics {

    @Expose
    @SerializedName("earnings")
    public Double earnings;

    @Expose
    @SerializedName("approved")
    public String approved;

    @Expose
    @SerializedName("pending")
    public String pending;

    @Expose
    @SerializedName("rejected")
    public String rejected;
}
