/*
 * Describes the Photo entity to the store: its names, entity id, properties, id getter, cursor
 * factory and its to-one link to Upload. Everything is static and reached through the singleton
 * __INSTANCE. MyObjectBox registers that singleton, and PhotoCursor reads its property ids from
 * here. The interface methods just return these constants, so any id changed here must also be
 * changed in the model built by MyObjectBox.
 */
package com.seldevex.photo.database;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

public final class Photo_ implements EntityInfo<Photo> {

   // Constants for this entity

   public static final String __DB_NAME = "Photo";

   /**
    * Must equal the id given to Photo in the model, which is 1.
    */
   public static final int __ENTITY_ID = 1;

   public static final String __ENTITY_NAME = "Photo";

   public static final Class<Photo> __ENTITY_CLASS = Photo.class;

   public static final CursorFactory<Photo> __CURSOR_FACTORY = new PhotoCursor.Factory();

   static final PhotoIdGetter __ID_GETTER = new PhotoIdGetter();

   public final static Photo_ __INSTANCE = new Photo_();

   /**
    * The arguments are the entity, the position in __ALL_PROPERTIES, the model property id and the
    * Java type. The true marks this as the id property.
    */
   public final static Property<Photo> id = new Property<>(__INSTANCE, 0, 2, long.class, "id", true, "id");

   public final static Property<Photo> taskId = new Property<>(__INSTANCE, 1, 3, String.class, "taskId");

   public final static Property<Photo> placeId = new Property<>(__INSTANCE, 2, 7, String.class, "placeId");

   /**
    * imageUrl has model id 1 even though it sits at position 3; position and id are independent.
    */
   public final static Property<Photo> imageUrl = new Property<>(__INSTANCE, 3, 1, String.class, "imageUrl");

   public final static Property<Photo> isSubmitted = new Property<>(__INSTANCE, 4, 5, Boolean.class, "isSubmitted");

   /**
    * The second boolean marks the property as virtual, matching the model flag. Its value comes
    * from the upload ToOne, not from a Photo field.
    */
   public final static Property<Photo> uploadId = new Property<>(__INSTANCE, 5, 8, long.class, "uploadId", false, true, "uploadId", null, null);

   /**
    * Ordered by positions 0 to 5. getAllProperties() hands out this same array on every call.
    */
   public final static Property<Photo>[] __ALL_PROPERTIES = new Property[]{id, taskId, placeId, imageUrl, isSubmitted, uploadId};

   public final static Property<Photo> __ID_PROPERTY = id;

   /**
    * __INSTANCE stays above upload and the properties. Static fields initialize in textual order, and
    * moving it below would give them a null entity. Upload_ also reads this instance while it initializes.
    */
   public final static RelationInfo<Photo, Upload> upload = new RelationInfo<>(__INSTANCE, Upload_.__INSTANCE, uploadId,
         new ToOneGetter<Photo>() {
            @Override
            public ToOne<Upload> getToOne(Photo entity) {
               // The store uses this getter to reach the ToOne of a Photo when it resolves or
               // updates the link to Upload.
               return entity.getUpload();
            }
         });

   @Override
   public Class<Photo> getEntityClass() {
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
   public IdGetter<Photo> getIdGetter() {
      return __ID_GETTER;
   }

   @Override
   public CursorFactory<Photo> getCursorFactory() {
      return __CURSOR_FACTORY;
   }

   static final class PhotoIdGetter implements IdGetter<Photo> {
      @Override
      public long getId(Photo object) {
         // Reads the id straight from the entity; 0 means the Photo has not been put yet.
         return object.getId();
      }
   }

}
