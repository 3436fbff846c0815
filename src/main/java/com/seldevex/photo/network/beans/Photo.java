/*
 * Photo record read by Gson and Serializable, linking a task and a place with the URLs of its
 * image, previews, thumbnails and video, a price and a nested PhotoResult.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Photo implements Serializable {

    /**
     * The server id comes from the key "_id", not "id".
     */
    @Expose
    @SerializedName("_id")
    public String id;

    @Expose
    @SerializedName("taskId")
    public String taskId;

    @Expose
    @SerializedName("placeId")
    public String placeId;

    @Expose
    @SerializedName("taskTitle")
    public String taskTitle;

    @Expose
    @SerializedName("placeName")
    public String placeName;

    @Expose
    @SerializedName("imageUrl")
    public String imageUrl;

    @Expose
    @SerializedName("previewUrl")
    public String previewUrl;

    @Expose
    @SerializedName("previewThumbUrl")
    public String previewThumbUrl;

    @Expose
    @SerializedName("thumbUrl")
    public String thumbUrl;

    @Expose
    @SerializedName("videoUrl")
    public String videoUrl;

    @Expose
    @SerializedName("price")
    public Double price;

    @Expose
    @SerializedName("result")
    public PhotoResult result;

    /**
     * The creation time stays as the raw JSON string, and nothing here parses it.
     */
    @Expose
    @SerializedName("createdAt")
    public String createdAt;

}
