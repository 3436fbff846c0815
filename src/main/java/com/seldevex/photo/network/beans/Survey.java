/*
 * Survey read by Gson, holding its questions, any reject reasons, a price and a raw creation-time
 * string.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Survey implements Serializable {
    @Expose
    @SerializedName("_id")
    public String id;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("price")
    public Double price;

    @Expose
    @SerializedName("questions")
    public List<Question> questions;

    @Expose
    @SerializedName("rejectReasons")
    public ArrayList<RejectReason> rejectReasons;

    @Expose
    @SerializedName("createdAt")
    public String createdAt;

    public ArrayList<Object> answers;
}
