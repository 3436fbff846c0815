/*
 * Pair of full-size and thumbnail image URLs read by Gson.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SampleImage implements Serializable, Cloneable {

    @Expose
    @SerializedName("imageUrl")
    public String imageUrl;

    @Expose
    @SerializedName("thumbUrl")
    public String thumbUrl;

    /**
     * Copies through Object.clone. Both fields are immutable strings, so the copy shares nothing
     * changeable with the original.
     */
    @Override
    public SampleImage clone() {
        try {
            return (SampleImage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
