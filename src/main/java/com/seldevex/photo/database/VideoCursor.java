/*
 * Writes Video objects. put() first stores a pending VideoUpload target, then packs the Video
 * columns into one native collect call. It writes the assigned id back and attaches the store for
 * later relation loads. It follows the same steps as the Photo cursor, but Video has only two
 * strings, so the third string slot stays empty. The Factory builds one cursor for each
 * transaction.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

public final class VideoCursor extends Cursor<Video> {
   private static final Video_.VideoIdGetter ID_GETTER = Video_.__ID_GETTER;

   private static final int __ID_taskId = Video_.taskId.id;
   private static final int __ID_videoUrl = Video_.videoUrl.id;
   private static final int __ID_isSubmitted = Video_.isSubmitted.id;
   private static final int __ID_uploadId = Video_.uploadId.id;

   public VideoCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, Video_.__INSTANCE, boxStore);
   }

   @Override
   public final long getId(Video entity) {
      return ID_GETTER.getId(entity);
   }

   /**
    * Attaches the box store to the entity so its relations can be loaded.
    */
   private void attachEntity(Video entity) {
      entity.__boxStore = boxStoreForEntities;
   }

   /**
    * Puts an object into its box.
    *
    * @return The ID of the object within its box.
    */
   @Override
   public final long put(Video entity) {
      {
         // store the upload target first if it still needs to be put
         ToOne<VideoUpload> toOne = entity.getUpload();
         // The VideoUpload id is needed for uploadId below, so a new target is put before this
         // row.
         if(toOne != null && toOne.internalRequiresPutTarget()) {
            Cursor<VideoUpload> targetCursor = getRelationTargetCursor(VideoUpload.class);
            try {
               toOne.internalPutTarget(targetCursor);
            } finally {
              // Closing in finally releases the target cursor even when that put fails.
              targetCursor.close();
            }
         }
      }

      String taskId = entity.getTaskId();
      int __id1 = taskId != null ? __ID_taskId : 0;
      String videoUrl = entity.getVideoUrl();
      int __id2 = videoUrl != null ? __ID_videoUrl : 0;
      Boolean isSubmitted = entity.getIsSubmitted();
      // A column id of 0 for a null value means the column is skipped. The same check keeps the
      // call below from unboxing a null Boolean.
      int __id3 = isSubmitted != null ? __ID_isSubmitted : 0;
      // taskId and videoUrl fill the first two string slots, uploadId the first long slot and
      // isSubmitted, as 1 or 0, the second. An entity id of 0 asks the store for a new id.
      long __assignedId = collect313311(cursor, entity.getId(), 3,
            __id1, taskId, __id2, videoUrl, 0, null, 0, null,
            __ID_uploadId, entity.getUpload().getTargetId(), __id3, __id3 != 0 ? (isSubmitted ? 1 : 0) : 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0f, 0, 0d);
      // Later puts of this object then update the same row.
      entity.setId(__assignedId);
      attachEntity(entity);
      return __assignedId;
   }

   static final class Factory implements CursorFactory<Video> {
      @Override
      public Cursor<Video> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new VideoCursor(tx, cursor, boxStore);
      }
   }
}
