/*
 * Exercises the photo task screen for one shop task: showing it, asking for permissions, taking
 * photos with the camera screen, picking them and uploading them through the upload service. The
 * results are checked in the local ObjectBox records, the task's counters in Storage, the
 * notifications and the backend's data. Setup signs in, grants the media permissions, loads nearby
 * tasks into Storage and opens the screen through an ActivityController kept in a field, so tests
 * can pause, stop, restart or recreate it. captureAndSubmit chains the camera, picker and service
 * steps that the upload tests share, and their outcome is awaited by polling the Upload record's
 * status.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.storage.Storage;

import net.gotev.uploadservice.UploadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.objectbox.Box;
import me.iwf.photopicker.PhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoTaskTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Kept so tests can drive lifecycle steps on the same screen, not only read it.
     */
    private ActivityController<PhotoTaskActivity> controller;
    private PhotoTaskActivity screen;
    /**
     * Photo records from the application's BoxStore, read to see what was stored and whether it
     * was submitted.
     */
    private Box<Photo> photos;

    @Before
    public void openTheShopTask() throws Exception {
        MainActivityTest.signedInInBerlin();
        // Permissions are granted up front so the camera and picker paths run; the refusal test
        // revokes the camera permission itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        boolean[] loaded = new boolean[1];
        Storage.shared().getTasks(Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data(), t -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
        controller = Robolectric.buildActivity(PhotoTaskActivity.class, new Intent().putExtra("taskId", "t-photo-shop"));
        screen = controller.setup().get();
        photos = ((SeldevexApplication) screen.getApplication()).getBoxStore().boxFor(Photo.class);
    }

    /** Job 5: the task's title, price and samples. */
    @Test
    public void showsTheTaskWithItsSamples() {
        // The samples list is awaited because it appears only after the task is bound. The title
        // is looked up inside content_frame.
        TestHost.waitFor(() -> screen.findViewById(R.id.samples) != null);
        assertEquals("Shop front on Alexanderplatz", ((TextView) screen.findViewById(R.id.content_frame).findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.price)).getText().toString().contains("2.50"));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.samples)).getAdapter().getItemCount());

        // Recreating the activity, as a screen turn does, must not add the task page a second time
        // beside the restored one.
        controller.recreate();
        int taskPages = 0;
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof com.seldevex.photo.fragments.PhotoTaskFragment) taskPages++;
        }
        assertEquals("a turned screen shows the task once", 1, taskPages);
    }

    /** Job 6: a refused permission is explained, and the camera does not open. */
    @Test
    public void refusedPermissionIsExplained() {
        // With the camera permission denied, clicking the camera button asks for it. The request
        // is then answered by calling the callback directly with the recorded request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.fab_camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the camera entry
        // is denied. If the camera were not in the request, indexOf would give -1 and the
        // assignment would throw.
        int[] answers = new int[asked.requestedPermissions.length];
        answers[java.util.Arrays.asList(asked.requestedPermissions).indexOf(Manifest.permission.CAMERA)] = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        // The explanation expected is a toast showing the permission_location_never_ask_again
        // string.
        assertEquals(screen.getString(R.string.permission_location_never_ask_again), ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: a picked image that the app did not take is skipped. */
    @Test
    public void pickedImageTheAppDidNotTakeIsSkipped() {
        // The picker result names a file the camera screen never saved, so the Photo box must stay
        // empty.
        ArrayList<String> picked = new ArrayList<>(java.util.Arrays.asList("/sdcard/DCIM/not-taken-here.jpg"));
        screen.onActivityResult(233, Activity.RESULT_OK, new Intent().putExtra("taskId", "t-photo-shop").putStringArrayListExtra("SELECTED_PHOTOS", picked));
        assertTrue(photos.getAll().isEmpty());
    }

    /** Takes two photos with the camera and submits them through the picker; returns the Upload's id. */
    private long captureAndSubmit() {
        // Clicking the camera button queues a camera intent for result; the screen is paused and
        // stopped as it would be behind the camera.
        screen.findViewById(R.id.fab_camera).performClick();
        controller.pause().stop();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera activity is built from that intent, and its second control is clicked twice
        // to take two photos, each stored as a Photo for the task.
        Activity cameraScreen = Robolectric.buildActivity(com.android.camera.CameraActivity.class, camera).setup().get();
        ViewGroup controls = (ViewGroup) ((ViewGroup) cameraScreen.findViewById(android.R.id.content)).getChildAt(0);
        controls.getChildAt(1).performClick();
        controls.getChildAt(1).performClick();
        assertEquals(2, photos.query().equal(Photo_.taskId, "t-photo-shop").build().find().size());

        // Back on the screen the upload button shows. Its picker opens with both photos already
        // checked, its first control confirms the choice, and that result is handed back to the
        // screen.
        controller.restart().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_upload).getVisibility());
        screen.findViewById(R.id.fab_upload).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        assertEquals(2, ((ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getCheckedItemCount());
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the host runs the upload service that the upload started
        Application app = screen.getApplication();
        // The upload starts a service intent that Robolectric only records, so the service is
        // built here and its command is run. The first stored Upload is the one returned.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        return ((SeldevexApplication) app).getBoxStore().boxFor(Upload.class).getAll().get(0).getId();
    }

    /** The notices that the uploads left, by their titles. */
    private List<String> noticeTitles() {
        // Collects the title extra of every notification posted so far.
        List<String> titles = new java.util.ArrayList<>();
        NotificationManager notices = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(notices).getAllNotifications()) titles.add(notice.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /** Job 6: camera, picker and upload; the result is pending on the backend and a slot is taken. */
    @Test
    public void capturedPhotosAreSubmitted() {
        long uploadId = captureAndSubmit();
        Box<Upload> uploads = ((SeldevexApplication) screen.getApplication()).getBoxStore().boxFor(Upload.class);
        // The upload finishes asynchronously, so the test waits until its status leaves
        // IN_PROGRESS before checking the outcome.
        TestHost.waitFor(() -> uploads.get(uploadId).getStatus() != Upload.Status.IN_PROGRESS);

        assertEquals(Upload.Status.SUCCEEDED, uploads.get(uploadId).getStatus());
        for (Photo photo : photos.getAll()) assertEquals(Boolean.TRUE, photo.getIsSubmitted());
        // One upload takes one slot even with two photos. The count drops from 10, which the
        // refusal test shows unchanged, to 9, and the same 9 must appear on screen and in the
        // backend's tree under mobile/CustomTasks.
        assertEquals(9, Storage.shared().getTask("t-photo-shop").userAvailableCount);
        assertEquals("9", ((TextView) screen.findViewById(R.id.available_tasks)).getText().toString());
        assertTrue(noticeTitles().contains(screen.getString(R.string.uploading_completed)));
        JsonObject data = host.backend.data();
        assertEquals(9, data.getAsJsonObject("tree").getAsJsonObject("mobile").getAsJsonObject("CustomTasks")
                .getAsJsonObject("t-photo-shop").get("availableCount").getAsInt());
        // Each photo becomes one pending result for the task on the backend, so two are expected.
        int pending = 0;
        for (JsonElement r : data.getAsJsonArray("results")) {
            if ("t-photo-shop".equals(r.getAsJsonObject().get("taskId").getAsString())
                    && "pending".equals(r.getAsJsonObject().get("status").getAsString())) pending++;
        }
        assertEquals(2, pending);
    }

    /** Job 21: an upload the backend refuses is reported under mobile/UploadErrors. */
    @Test
    public void refusedUploadIsReported() throws Exception {
        // The task is read before it is deleted on the backend, so its slot count can still be
        // checked after the failed upload.
        com.seldevex.photo.network.beans.Task shop = Storage.shared().getTask("t-photo-shop");
        TestHost.deleteTaskOnBackend("t-photo-shop");
        long uploadId = captureAndSubmit();
        Box<Upload> uploads = ((SeldevexApplication) screen.getApplication()).getBoxStore().boxFor(Upload.class);
        // The wait covers both the FAILED status and the error report, because the report may
        // arrive later than the status.
        TestHost.waitFor(() -> uploads.get(uploadId).getStatus() == Upload.Status.FAILED
                && host.backend.data().getAsJsonObject("tree").getAsJsonObject("mobile").getAsJsonObject("UploadErrors").size() > 0);

        // The first report under mobile/UploadErrors must name the task, the signed-in email, both
        // photos and the backend's refusal text.
        JsonObject report = host.backend.data().getAsJsonObject("tree").getAsJsonObject("mobile")
                .getAsJsonObject("UploadErrors").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("t-photo-shop", report.get("taskId").getAsString());
        assertEquals(TestHost.EMAIL, report.get("email").getAsString());
        assertEquals(2, report.getAsJsonArray("photos").size());
        assertTrue(report.get("error").getAsString().contains("no longer exists"));
        // A refused upload leaves the photos unsubmitted and keeps the task at 10 slots.
        for (Photo photo : photos.getAll()) assertEquals(Boolean.FALSE, photo.getIsSubmitted());
        assertEquals("no slot was taken", 10, shop.userAvailableCount);
        assertTrue(noticeTitles().contains(screen.getString(R.string.uploading_failed)));
    }

    /** Job 10: accepted photos of a place take its slot and mark the subtask done, which unlocks the place's survey. */
    @Test
    public void acceptedPlacePhotosMarkTheSubtaskDone() {
        // The camera screen is opened directly with a task and a place, and one click takes a
        // single photo for that subtask.
        Intent camera = new Intent().putExtra("taskId", "t-pp-counter-a").putExtra("placeId", "p-pharmacy-a");
        Activity cameraScreen = Robolectric.buildActivity(com.android.camera.CameraActivity.class, camera).setup().get();
        ((ViewGroup) ((ViewGroup) cameraScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The upload is started through UploadManager with the place id, skipping the picker, and
        // the queued service is then run by hand.
        Upload upload = UploadManager.uploadPhotos(photos.query().equal(Photo_.taskId, "t-pp-counter-a").build().find(), "t-pp-counter-a", "p-pharmacy-a");
        Robolectric.buildService(UploadService.class, shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Box<Upload> uploads = ((SeldevexApplication) screen.getApplication()).getBoxStore().boxFor(Upload.class);
        TestHost.waitFor(() -> uploads.get(upload.getId()).getStatus() != Upload.Status.IN_PROGRESS);

        // Success takes a slot from the place, leaving 2, and counts the subtask as finished once.
        assertEquals(Upload.Status.SUCCEEDED, uploads.get(upload.getId()).getStatus());
        assertEquals(2, Storage.shared().getPlace("t-pp-counter-a", "p-pharmacy-a").userAvailableCount);
        assertEquals(1, Storage.shared().getTask("t-pp-counter-a").finishedCount);
    }
}
