/*
 * Holds latitude and longitude read from the short keys "lat" and "lng", both by Gson and by
 * Firebase Realtime Database mapping.
 */
package com.seldevex.photo.network.beans;

import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Location implements Serializable {
    @PropertyName("lat")
    @Expose
    @SerializedName("lat")
    public Double latitude;

    @PropertyName("lng")
    @Expose
    @SerializedName("lng")
    public Double longitude;
}
