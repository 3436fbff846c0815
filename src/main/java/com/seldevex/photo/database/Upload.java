/*
 * Holds one upload record: text ids for task, place and photo, a status that starts at CREATED,
 * and a to-many list of photos. The photos link back through the upload relation of each Photo.
 * Status values are stored as ints through StatusConverter.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.relation.ToMany;

public class Upload {

    /**
     * UploadCursor sets this after a put. As a transient field it is left out of Java
     * serialisation.
     */
    transient BoxStore __boxStore;

    private long id;

    /**
     * Built with the relation info from Upload_, so creating an Upload also initialises that
     * class.
     */
    private ToMany<Photo> photos = new ToMany<>(this, Upload_.photos);

    private Status status = Status.CREATED;

    private String taskId;

    private String placeId;

    private String photoId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ToMany<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(final ToMany<Photo> photos) {
        this.photos = photos;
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

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(final String placeId) {
        this.placeId = placeId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(final String photoId) {
        this.photoId = photoId;
    }

    public enum Status {
        /**
         * The store keeps these ids, not the enum ordinal, so renumbering a constant changes how
         * existing rows read back.
         */
        CREATED(0),
        IN_PROGRESS(1),
        SUCCEEDED(2),
        FAILED(3);

        final int id;

        Status(final int id) {
            this.id = id;
        }
    }

    public static class StatusConverter implements PropertyConverter<Status, Integer> {
        @Override
        public Status convertToEntityProperty(final Integer databaseValue) {
            // Null stays null, so a missing column gives a null status rather than CREATED.
            if (databaseValue == null) return null;

            for (Status type : Status.values()) {
                if (type.id == databaseValue) return type;
            }
            // Any unknown stored number, such as 7, falls back to CREATED instead of failing.
            return Status.CREATED;
        }

        @Override
        public Integer convertToDatabaseValue(final Status status) {
            return status == null ? null : status.id;
        }
    }
}
