/*
 * Writes VideoUpload objects into the ObjectBox store. put packs the non-null fields into one
 * native collect call, stores the returned id on the object and attaches the store. It then writes
 * any changed videos list through a Video cursor. VideoUpload_ hands the nested Factory to the
 * store, which uses it to create this cursor for a transaction.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToMany;

/**
 * Writes VideoUpload rows, then applies pending changes to their videos list.
 */
public final class VideoUploadCursor extends Cursor<VideoUpload> {
    private static final VideoUpload_.VideoUploadIdGetter ID_GETTER = VideoUpload_.__ID_GETTER;

    private static final int __ID_taskId = VideoUpload_.taskId.id;
    private static final int __ID_videoId = VideoUpload_.videoId.id;
    private static final int __ID_status = VideoUpload_.status.id;

    /**
     * Turns the Status enum into the int column that VideoUpload_.status declares.
     */
    private final VideoUpload.StatusConverter StatusConverter = new VideoUpload.StatusConverter();

    public VideoUploadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, VideoUpload_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(VideoUpload entity) {
        return ID_GETTER.getId(entity);
    }

    private void attachEntity(VideoUpload entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(VideoUpload entity) {
        String taskId = entity.getTaskId();
        // A property id of 0 leaves a slot unwritten, so null fields are skipped. With taskId "t1"
        // and both videoId and status null, only taskId is sent and the status value 0 is ignored.
        int __id1 = taskId != null ? __ID_taskId : 0;
        String videoId = entity.getVideoId();
        int __id2 = videoId != null ? __ID_videoId : 0;
        VideoUpload.Status status = entity.getStatus();
        int __id3 = status != null ? __ID_status : 0;
        // An entity id of 0 makes the store assign a new id, which is returned and written back on
        // the next line.
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id1, taskId, __id2, videoId, 0, null, 0, null, __id3, __id3 != 0 ? StatusConverter.convertToDatabaseValue(status) : 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0f, 0, 0d);
        entity.setId(__assignedId);
        attachEntity(entity);
        // The videos list is applied once this row has its id, which linking writes into each Video.
        final ToMany<Video> videos = entity.getVideos();
        if (videos != null && videos.internalCheckApplyToDbRequired()) {
            Cursor<Video> targetCursor = getRelationTargetCursor(Video.class);
            try {
                // The target cursor is closed in finally even when applying the relation throws.
                videos.internalApplyToDb(this, targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        return __assignedId;
    }

    static final class Factory implements CursorFactory<VideoUpload> {
        @Override
        public Cursor<VideoUpload> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new VideoUploadCursor(tx, cursor, boxStore);
        }
    }

}
