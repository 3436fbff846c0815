package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.relation.ToOne;

/**
 * Video entity: one video recorded on this device for a task. videoUrl is the absolute path of the
 * local file; upload links it to the VideoUpload that sent it.
 */
public class Video {

    transient BoxStore __boxStore;

    private long id;

    private String taskId;

    private String videoUrl;

    private Boolean isSubmitted;

    private ToOne<VideoUpload> upload = new ToOne<>(this, Video_.upload);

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

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Boolean getIsSubmitted() {
        return isSubmitted;
    }

    public void setIsSubmitted(final Boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    public ToOne<VideoUpload> getUpload() {
        return upload;
    }
}
