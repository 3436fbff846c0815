/*
 * Writes Photo objects into the store inside a transaction. put() first stores a pending Upload
 * target, then packs the Photo columns into one native collect call. It writes the assigned id
 * back onto the object and attaches the store so relations can load later. Property ids are cached
 * from Photo_, and the Factory is how the store gets a cursor for each transaction.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

public final class PhotoCursor extends Cursor<Photo> {
   private static final Photo_.PhotoIdGetter ID_GETTER = Photo_.__ID_GETTER;

   /**
    * Column ids are copied once from Photo_; for example, taskId is 3 and imageUrl is 1. They must
    * match the model ids in MyObjectBox.
    */
   private static final int __ID_taskId = Photo_.taskId.id;
   private static final int __ID_placeId = Photo_.placeId.id;
   private static final int __ID_imageUrl = Photo_.imageUrl.id;
   private static final int __ID_isSubmitted = Photo_.isSubmitted.id;
   private static final int __ID_uploadId = Photo_.uploadId.id;

   public PhotoCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, Photo_.__INSTANCE, boxStore);
   }

   @Override
   public final long getId(Photo entity) {
      return ID_GETTER.getId(entity);
   }

   /**
    * Attaches the box store to the entity so its relations can be loaded.
    */
   private void attachEntity(Photo entity) {
      entity.__boxStore = boxStoreForEntities;
   }

   /**
    * Puts an object into its box.
    *
    * @return The ID of the object within its box.
    */
   @Override
   public final long put(Photo entity) {
      {
         // store the upload target first if it still needs to be put
         ToOne<Upload> toOne = entity.getUpload();
         // The target needs its id before the Photo row is written, because uploadId below stores
         // that id. A new Upload still has id 0 until it is put.
         if(toOne != null && toOne.internalRequiresPutTarget()) {
            Cursor<Upload> targetCursor = getRelationTargetCursor(Upload.class);
            try {
               toOne.internalPutTarget(targetCursor);
            } finally {
              // Closing in finally releases the relation cursor even if the target put throws.
              targetCursor.close();
            }
         }
      }

      String taskId = entity.getTaskId();
      // A column id of 0 tells collect to skip the slot, so a null taskId is simply not written.
      int __id1 = taskId != null ? __ID_taskId : 0;
      String placeId = entity.getPlaceId();
      int __id2 = placeId != null ? __ID_placeId : 0;
      String imageUrl = entity.getImageUrl();
      int __id3 = imageUrl != null ? __ID_imageUrl : 0;
      Boolean isSubmitted = entity.getIsSubmitted();
      // Checking for null first lets the collect call avoid unboxing a null Boolean.
      int __id4 = isSubmitted != null ? __ID_isSubmitted : 0;
      // Flag 3 makes this single call both the first and the completing collect for the object.
      // The slots take the three strings, an unused byte array, then longs for uploadId and
      // isSubmitted (1 or 0); the int, float and double slots stay unused. An entity id of 0 makes
      // the store assign a new one.
      long __assignedId = collect313311(cursor, entity.getId(), 3,
            __id1, taskId, __id2, placeId, __id3, imageUrl, 0, null,
            __ID_uploadId, entity.getUpload().getTargetId(), __id4, __id4 != 0 ? (isSubmitted ? 1 : 0) : 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0f, 0, 0d);
      // Written back so that a later put updates this row instead of inserting a new one.
      entity.setId(__assignedId);
      attachEntity(entity);
      return __assignedId;
   }

   static final class Factory implements CursorFactory<Photo> {
      @Override
      public Cursor<Photo> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new PhotoCursor(tx, cursor, boxStore);
      }
   }
}
