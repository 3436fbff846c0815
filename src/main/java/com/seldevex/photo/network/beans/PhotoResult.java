/*
 * Result nested in a Photo: a status, a reason and a worker name, all kept as the raw JSON
 * strings.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoResult implements Serializable {

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("reason")
    public String reason;

    @Expose
    @SerializedName("workerName")
    public String workerName;
}
