/*
 * Holds one video upload: task and video ids, a status that starts at CREATED, and the videos
 * linked to it through the upload relation of each Video. Its Status enum is a separate type from
 * the one in Upload, and StatusConverter maps it to and from the stored int.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.relation.ToMany;

public class VideoUpload {

    /**
     * Holds the store that the videos list needs in order to load; transient, so Java
     * serialisation leaves it out.
     */
    transient BoxStore __boxStore;

    private long id;

    /**
     * Created from VideoUpload_.videos, so that relation info must be ready before any VideoUpload
     * is built.
     */
    private ToMany<Video> videos = new ToMany<>(this, VideoUpload_.videos);

    private Status status = Status.CREATED;

    private String taskId;

    private String videoId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ToMany<Video> getVideos() {
        return videos;
    }

    public void setVideos(final ToMany<Video> videos) {
        this.videos = videos;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(final String videoId) {
        this.videoId = videoId;
    }

    public enum Status {
        CREATED(0),
        IN_PROGRESS(1),
        SUCCEEDED(2),
        FAILED(3);

        final int id;

        /**
         * These ids are what gets stored; for example, SUCCEEDED is kept as 2.
         */
        Status(final int id) {
            this.id = id;
        }
    }

    public static class StatusConverter implements PropertyConverter<Status, Integer> {
        @Override
        public Status convertToEntityProperty(final Integer databaseValue) {
            // A null column reads back as a null status, not CREATED.
            if (databaseValue == null) return null;

            for (Status type : Status.values()) {
                if (type.id == databaseValue) return type;
            }
            // Unrecognised numbers become CREATED rather than throwing.
            return Status.CREATED;
        }

        @Override
        public Integer convertToDatabaseValue(final Status status) {
            return status == null ? null : status.id;
        }
    }
}
