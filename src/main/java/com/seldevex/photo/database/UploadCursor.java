/*
 * Writes Upload objects. put() packs the three strings and the converted status into one native
 * collect call, stores the returned id on the object and attaches the store. Only then does it
 * apply pending changes to the photos list. That order matters because those photos must point at
 * the id this Upload just received. Column ids are cached from Upload_, and the Factory gives the
 * store a new cursor for each transaction.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToMany;

public final class UploadCursor extends Cursor<Upload> {
    private static final Upload_.UploadIdGetter ID_GETTER = Upload_.__ID_GETTER;

    private static final int __ID_taskId = Upload_.taskId.id;
    private static final int __ID_placeId = Upload_.placeId.id;
    private static final int __ID_photoId = Upload_.photoId.id;
    private static final int __ID_status = Upload_.status.id;

    /**
     * One converter per cursor; it turns a Status into its int id for the status column.
     */
    private final Upload.StatusConverter StatusConverter = new Upload.StatusConverter();

    public UploadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Upload_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Upload entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Attaches the box store to the entity so its relations can be loaded.
     */
    private void attachEntity(Upload entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Upload entity) {
        String taskId = entity.getTaskId();
        int __id1 = taskId != null ? __ID_taskId : 0;
        String placeId = entity.getPlaceId();
        int __id2 = placeId != null ? __ID_placeId : 0;
        String photoId = entity.getPhotoId();
        int __id3 = photoId != null ? __ID_photoId : 0;
        Upload.Status status = entity.getStatus();
        // A null status leaves the column out instead of writing 0, which would read back as
        // CREATED.
        int __id4 = status != null ? __ID_status : 0;
        // The status goes into the first long slot as its int id widened; for example, IN_PROGRESS
        // is written as 1. The converter runs only when the status is not null. Flag 3 makes this
        // single call the whole put.
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id1, taskId, __id2, placeId, __id3, photoId, 0, null, __id4, __id4 != 0 ? StatusConverter.convertToDatabaseValue(status) : 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0f, 0, 0d);
        entity.setId(__assignedId);
        attachEntity(entity);
        // apply to-many relations
        {
            // The to-many work comes after setId because linking a Photo writes this Upload's id
            // into that Photo's uploadId.
            final ToMany<Photo> photos = entity.getPhotos();
            if (photos != null) {
                if (photos instanceof io.objectbox.relation.ToMany) {
                    io.objectbox.relation.ToMany toManyTyped = (io.objectbox.relation.ToMany) photos;
                    // Skips opening a Photo cursor when the list has no pending adds or removes.
                    if (toManyTyped.internalCheckApplyToDbRequired()) {
                        Cursor<Photo> targetCursor = getRelationTargetCursor(Photo.class);
                        try {
                            // Takes this cursor as the source side and the Photo cursor to store
                            // the changed photos.
                            toManyTyped.internalApplyToDb(this, targetCursor);
                        } finally {
                            targetCursor.close();
                        }
                    }
                }
            }
        }
        return __assignedId;
    }

    static final class Factory implements CursorFactory<Upload> {
        @Override
        public Cursor<Upload> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UploadCursor(tx, cursor, boxStore);
        }
    }

}
