/*
 * Place data filled by Gson and also by Firebase Realtime Database, which read the id under
 * different keys: "_id" for Gson and "placeId" for Firebase.
 */
package com.seldevex.photo.network.beans;

import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Place implements Serializable, Cloneable {

    @PropertyName("placeId")
    @Expose
    @SerializedName("_id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("address")
    public String address;

    /**
     * The field samples maps to "photoURLs" in both JSON and Firebase.
     */
    @PropertyName("photoURLs")
    @Expose
    @SerializedName("photoURLs")
    public List<String> samples;

    @Expose
    @SerializedName("geometry")
    public Geometry geometry;

    @Expose
    @SerializedName("availableCount")
    public Integer availableCount;

    /**
     * A primitive that defaults to 0, so a missing key leaves 0 and isUserAvailable() returns
     * false.
     */
    @Expose
    @SerializedName("userAvailableCount")
    public int userAvailableCount = 0;

    @Expose
    @SerializedName("finishedCount")
    public int finishedCount = 0;

    /**
     * Shallow copy through Object.clone. The samples list and the geometry object stay shared with
     * the original, so changes made through the copy show in both.
     */
    @Override
    public Place clone() {
        try {
            return (Place) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isUserAvailable() {
        return userAvailableCount > 0;
    }
}
