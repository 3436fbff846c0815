/*
 * Wraps a Location so that it nests under the JSON key "location".
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Geometry implements Serializable {

    @Expose
    @SerializedName("location")
    public Location location;
}
