/*
 * An end-to-end Robolectric test of a video task. It loads the nearby tasks, records through the
 * camera screen and picks the recording in the photo picker. It then runs the upload service by
 * hand and checks the ObjectBox records, the backend's pending results, the lowered counter and
 * Home navigation. Each screen the app starts is built from the intent Robolectric recorded, and
 * results go back with receiveResult, because Robolectric launches neither activities nor services
 * by itself.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.google.gson.JsonElement;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.storage.Storage;

import net.gotev.uploadservice.UploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import me.iwf.photopicker.PhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoTaskTest {

    @Rule
    public TestHost host = new TestHost();

    /** Job 7: record a video for the task, pick it and submit it. */
    @Test
    public void recordedVideoIsSubmitted() throws Exception {
        MainActivityTest.signedInInBerlin();
        // Granting these up front lets the camera, recording and picker paths run with no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean[] loaded = new boolean[1];
        Storage.shared().getTasks(Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data(), t -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
        // The controller is kept so that the screen can be stopped while the camera covers it, and
        // later brought back through restart and resume.
        ActivityController<VideoTaskActivity> controller =
                Robolectric.buildActivity(VideoTaskActivity.class, new Intent().putExtra("taskId", "t-video-street"));
        VideoTaskActivity screen = controller.setup().get();
        BoxStore store = ((SeldevexApplication) screen.getApplication()).getBoxStore();
        // Read before recording, so that the counter shown after the upload can be compared with
        // one less.
        int available = Storage.shared().getTask("t-video-street").userAvailableCount;

        screen.findViewById(R.id.fab_camera).performClick();
        controller.pause().stop();
        Activity camera = Robolectric.buildActivity(com.seldevex.photo.cameraview.CameraActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        // Two taps on the record button: after the second one the camera must be finishing, with
        // the recording stored as the first Video.
        camera.findViewById(R.id.record).performClick();
        camera.findViewById(R.id.record).performClick();
        assertEquals(true, camera.isFinishing());
        Video video = store.boxFor(Video.class).getAll().get(0);
        assertEquals("t-video-street", video.getTaskId());

        // Coming back to the screen must bring up the upload button for the recording just saved.
        controller.restart().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_upload).getVisibility());
        screen.findViewById(R.id.fab_upload).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent service = shadowOf(screen.getApplication()).getNextStartedService();
        // The screen only starts the service; building it and calling startCommand with flags 0
        // and start id 1 is what runs the upload.
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);

        Box<VideoUpload> uploads = store.boxFor(VideoUpload.class);
        // Waits until a single VideoUpload record exists and has left IN_PROGRESS; only after that
        // is its outcome asserted.
        TestHost.waitFor(() -> uploads.count() == 1 && uploads.getAll().get(0).getStatus() != VideoUpload.Status.IN_PROGRESS);
        assertEquals(VideoUpload.Status.SUCCEEDED, uploads.getAll().get(0).getStatus());
        assertEquals(Boolean.TRUE, store.boxFor(Video.class).get(video.getId()).getIsSubmitted());
        // Counts every pending result for this task in the backend's data, not only the one just
        // sent, which gives the expected two.
        int pending = 0;
        for (JsonElement r : host.backend.data().getAsJsonArray("results")) {
            if ("t-video-street".equals(r.getAsJsonObject().get("taskId").getAsString())
                    && "pending".equals(r.getAsJsonObject().get("status").getAsString())) pending++;
        }
        assertEquals(2, pending);
        // The counter label must show userAvailableCount minus one, as a plain number.
        assertEquals("the screen shows the lowered count", String.valueOf(available - 1),
                ((TextView) screen.findViewById(R.id.available_tasks)).getText().toString());

        // Home goes back to the one main screen
        ((ActionMenuView) screen.findViewById(R.id.action_menu)).getMenu().performIdentifierAction(R.id.action_home, 0);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Only the CLEAR_TOP bit is compared, so other flags on the intent do not affect this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
