/*
 * Gives ObjectBox the metadata of the Video entity: its names, its entity id, the five properties
 * with their ordinals and property ids, and getters for the id and the upload relation.
 * VideoUpload_.videos reads its list back through uploadId and getUpload, so these ids must stay
 * in step with the store's model.
 */
package com.seldevex.photo.database;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * Describes the Video entity to the store: its names, property ids, and how to reach the id and
 * the upload relation.
 */
public final class Video_ implements EntityInfo<Video> {

   public static final String __DB_NAME = "Video";

   /**
    * Must match the local entity id given to Video in MyObjectBox (3).
    */
   public static final int __ENTITY_ID = 3;

   public static final String __ENTITY_NAME = "Video";

   public static final Class<Video> __ENTITY_CLASS = Video.class;

   public static final CursorFactory<Video> __CURSOR_FACTORY = new VideoCursor.Factory();

   static final VideoIdGetter __ID_GETTER = new VideoIdGetter();

   /**
    * Above the properties and upload, which take it as their entity.
    */
   public final static Video_ __INSTANCE = new Video_();

   /**
    * The second number is the property's position in __ALL_PROPERTIES and the third is its
    * property id; the true flag marks id as the entity's id property.
    */
   public final static Property<Video> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

   public final static Property<Video> taskId = new Property<>(__INSTANCE, 1, 2, String.class, "taskId");

   public final static Property<Video> videoUrl = new Property<>(__INSTANCE, 2, 3, String.class, "videoUrl");

   public final static Property<Video> isSubmitted = new Property<>(__INSTANCE, 3, 4, Boolean.class, "isSubmitted");

   /**
    * The true flag marks this property as virtual. Video declares no uploadId field, so the value
    * is the target id held by the upload ToOne, and 0 means no upload.
    */
   public final static Property<Video> uploadId = new Property<>(__INSTANCE, 4, 5, long.class, "uploadId", false, true, "uploadId", null, null);

   /**
    * The order matches each property's ordinal.
    */
   public final static Property<Video>[] __ALL_PROPERTIES = new Property[]{id, taskId, videoUrl, isSubmitted, uploadId};

   public final static Property<Video> __ID_PROPERTY = id;

   /**
    * Links Video.upload to VideoUpload through uploadId; the getter lets the store reach the ToOne
    * on a given Video.
    */
   public final static RelationInfo<Video, VideoUpload> upload = new RelationInfo<>(__INSTANCE, VideoUpload_.__INSTANCE, uploadId,
         new ToOneGetter<Video>() {
            @Override
            public ToOne<VideoUpload> getToOne(Video entity) {
               return entity.getUpload();
            }
         });

   @Override
   public Class<Video> getEntityClass() {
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
   public Property<Video> getIdProperty() {
      return __ID_PROPERTY;
   }

   @Override
   public Property<Video>[] getAllProperties() {
      return __ALL_PROPERTIES;
   }

   @Override
   public IdGetter<Video> getIdGetter() {
      return __ID_GETTER;
   }

   @Override
   public CursorFactory<Video> getCursorFactory() {
      return __CURSOR_FACTORY;
   }

   static final class VideoIdGetter implements IdGetter<Video> {
      @Override
      public long getId(Video object) {
         return object.getId();
      }
   }

}
