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

/**
 * Describes the VideoUpload entity to the store, including the videos relation read back through
 * Video.
 */
public final class VideoUpload_ implements EntityInfo<VideoUpload> {

    public static final String __DB_NAME = "VideoUpload";

    /**
     * Must match VideoUpload's local entity id in MyObjectBox (4).
     */
    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "VideoUpload";

    public static final Class<VideoUpload> __ENTITY_CLASS = VideoUpload.class;

    public static final CursorFactory<VideoUpload> __CURSOR_FACTORY = new VideoUploadCursor.Factory();

    static final VideoUploadIdGetter __ID_GETTER = new VideoUploadIdGetter();

    /**
     * Above the properties and videos, which take it as their entity.
     */
    public final static VideoUpload_ __INSTANCE = new VideoUpload_();

    public final static Property<VideoUpload> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<VideoUpload> taskId = new Property<>(__INSTANCE, 1, 2, String.class, "taskId");

    public final static Property<VideoUpload> videoId = new Property<>(__INSTANCE, 2, 3, String.class, "videoId");

    /**
     * Stored as an int and turned back into VideoUpload.Status by its converter.
     */
    public final static Property<VideoUpload> status = new Property<>(__INSTANCE, 3, 4, int.class, "status", false, "status",
            VideoUpload.StatusConverter.class, VideoUpload.Status.class);

    public final static Property<VideoUpload>[] __ALL_PROPERTIES = new Property[]{id, taskId, videoId, status};

    public final static Property<VideoUpload> __ID_PROPERTY = id;

    /**
     * The videos list has no column of its own: it is the set of Video rows whose uploadId equals
     * this VideoUpload's id.
     */
    public final static RelationInfo<VideoUpload, Video> videos = new RelationInfo<>(__INSTANCE, Video_.__INSTANCE,
            new ToManyGetter<VideoUpload>() {
                @Override
                public List<Video> getToMany(VideoUpload entity) {
                    return entity.getVideos();
                }
            }, Video_.uploadId, new ToOneGetter<Video>() {
        @Override
        public ToOne<VideoUpload> getToOne(Video entity) {
            return entity.getUpload();
        }
    });

    @Override
    public Class<VideoUpload> getEntityClass() {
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
    public Property<VideoUpload> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<VideoUpload>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<VideoUpload> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<VideoUpload> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class VideoUploadIdGetter implements IdGetter<VideoUpload> {
        @Override
        public long getId(VideoUpload object) {
            return object.getId();
        }
    }

}
