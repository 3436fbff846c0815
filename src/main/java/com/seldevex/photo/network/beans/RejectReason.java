/*
 * Reject reason held in a Survey's rejectReasons list. The reviewer name comes from the
 * underscore-prefixed key "_reviewerName".
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RejectReason implements Serializable {

    @Expose
    @SerializedName("description")
    public String description;

    @Expose
    @SerializedName("_reviewerName")
    public String reviewerName;
}
