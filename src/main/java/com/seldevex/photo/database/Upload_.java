/*
 * Describes the Upload entity to the store: its names, entity id 2, five properties, id getter,
 * cursor factory and the photos to-many. MyObjectBox registers the singleton __INSTANCE, and
 * UploadCursor and Upload read their property ids and relation info from these statics. No
 * relation table backs photos; the list is resolved from the uploadId of Photo. As a result, this
 * class and Photo_ refer to each other while they initialise.
 */
package com.seldevex.photo.database;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.List;

public final class Upload_ implements EntityInfo<Upload> {

    // Constants for this entity

    public static final String __DB_NAME = "Upload";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "Upload";

    public static final Class<Upload> __ENTITY_CLASS = Upload.class;

    public static final CursorFactory<Upload> __CURSOR_FACTORY = new UploadCursor.Factory();

    static final UploadIdGetter __ID_GETTER = new UploadIdGetter();

    public final static Upload_ __INSTANCE = new Upload_();

    /**
     * Model id 1. The other ids also follow the model: status is 2, taskId 4, placeId 5 and
     * photoId 6.
     */
    public final static Property<Upload> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Upload> taskId = new Property<>(__INSTANCE, 1, 4, String.class, "taskId");

    public final static Property<Upload> placeId = new Property<>(__INSTANCE, 2, 5, String.class, "placeId");

    public final static Property<Upload> photoId = new Property<>(__INSTANCE, 3, 6, String.class, "photoId");

    /**
     * Stored as an int. StatusConverter and Upload.Status tell the store how to turn the stored
     * number into the enum on read.
     */
    public final static Property<Upload> status = new Property<>(__INSTANCE, 4, 2, int.class, "status", false, "status",
            Upload.StatusConverter.class, Upload.Status.class);

    /**
     * Ordered by positions 0 to 4. getAllProperties() returns this same array instance on every
     * call.
     */
    public final static Property<Upload>[] __ALL_PROPERTIES = new Property[]{id, taskId, placeId, photoId, status};

    public final static Property<Upload> __ID_PROPERTY = id;

    /**
     * __INSTANCE stays above photos and the properties, which take it as their entity, because static
     * fields initialize in textual order.
     */
    public final static RelationInfo<Upload, Photo> photos = new RelationInfo<>(__INSTANCE, Photo_.__INSTANCE,
            new ToManyGetter<Upload>() {
                // Returns the ToMany field the Upload actually holds, so changes made through it
                // are the ones a later put applies.
                @Override
                public List<Photo> getToMany(Upload entity) {
                    return entity.getPhotos();
                }
            }, Photo_.uploadId, new ToOneGetter<Photo>() {
        // This is the backlink side. The store reads each Photo's ToOne through this getter, keyed
        // by Photo_.uploadId, to find which Upload it points to.
        @Override
        public ToOne<Upload> getToOne(Photo entity) {
            return entity.getUpload();
        }
    });

    @Override
    public Class<Upload> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<Upload> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Upload> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class UploadIdGetter implements IdGetter<Upload> {
        @Override
        public long getId(Upload object) {
            // 0 means the Upload has not been stored yet.
            return object.getId();
        }
    }

}
