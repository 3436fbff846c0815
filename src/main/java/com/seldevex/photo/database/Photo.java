package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.relation.ToOne;

/**
 * Photo entity: one photo captured on this device for a task (and maybe one of its places).
 * imageUrl is the absolute path of the local file; upload links it to the Upload that sent it.
 */
public class Photo {

    transient BoxStore __boxStore;

    private long id;

    private String taskId;

    private String placeId;

    private String imageUrl;

    private Boolean isSubmitted;

    private ToOne<Upload> upload = new ToOne<>(this, Photo_.upload);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(final String placeId) {
        this.placeId = placeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Boolean getIsSubmitted() {
        return isSubmitted;
    }

    public void setIsSubmitted(final Boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    public ToOne<Upload> getUpload() {
        return upload;
    }
}
