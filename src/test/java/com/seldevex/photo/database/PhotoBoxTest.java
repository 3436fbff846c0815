/*
 * Checks the ObjectBox link between Photo and Upload using the store that the test application
 * creates. A photo is saved and then linked from both sides to an upload. The test reads the link
 * back from the photo, found by an imageUrl query, and from the stored upload. It also checks the
 * submitted flag and that the taskId query finds exactly one photo.
 */
package com.seldevex.photo.database;

import static org.junit.Assert.assertEquals;

import com.seldevex.photo.SeldevexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.objectbox.Box;
import io.objectbox.BoxStore;

@RunWith(RobolectricTestRunner.class)
public class PhotoBoxTest {

    @Test
    public void photoLinkedToUploadIsFoundByPathAndTask() {
        BoxStore store = ((SeldevexApplication) RuntimeEnvironment.getApplication()).getBoxStore();
        Box<Photo> photoBox = store.boxFor(Photo.class);
        Box<Upload> uploadBox = store.boxFor(Upload.class);

        Photo photo = new Photo();
        photo.setTaskId("task-1");
        photo.setImageUrl("/files/p1.jpg");
        photo.setIsSubmitted(false);
        // The photo is put before linking, so it already has an id when the upload's relations
        // refer to it.
        photoBox.put(photo);

        // linked as UploadManager links a batch
        Upload upload = new Upload();
        upload.setStatus(Upload.Status.IN_PROGRESS);
        upload.setTaskId("task-1");
        // Both sides are set before the upload is put; the reads below check the link from the
        // photo's side and from the upload's side.
        upload.getPhotos().add(photo);
        photo.getUpload().setTarget(upload);
        uploadBox.put(upload);

        // get(0) throws if the query finds nothing, which makes a lost photo fail here.
        Photo byPath = photoBox.query().equal(Photo_.imageUrl, "/files/p1.jpg").build().find().get(0);
        assertEquals(upload.getId(), byPath.getUpload().getTargetId());
        assertEquals(Boolean.FALSE, byPath.getIsSubmitted());
        assertEquals(1, photoBox.query().equal(Photo_.taskId, "task-1").build().find().size());

        Upload stored = uploadBox.get(upload.getId());
        assertEquals(Upload.Status.IN_PROGRESS, stored.getStatus());
        assertEquals("/files/p1.jpg", stored.getPhotos().get(0).getImageUrl());
    }
}
