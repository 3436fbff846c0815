/*
 * Shared base for the app's screens: it sets up view inflation through Iconics and ViewPump, and
 * routes photo and video launches through a permission check. takePhoto and takeVideo ask
 * BaseActivityPermissionsDispatcher to check permissions. Once the permissions are held, the
 * dispatcher calls back the underscore-prefixed methods, which start a camera activity for result
 * with the task id, the task type and an optional place id as extras. onRequestPermissionsResult
 * passes the system's answer to the same dispatcher, which then runs the waiting launch or one of
 * the denied or never-ask-again handlers here. uploadPicked turns picker results into stored Photo
 * or Video records and hands them to UploadManager.
 */
package com.seldevex.photo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.camera.CameraActivity;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.SettingsUtil;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Request codes for the photo and video camera launches below; each one also travels inside
     * the intent as the requestCode extra, because of the startActivityForResult override.
     */
    public static final int TAKE_PHOTO = 13;
    public static final int TAKE_VIDEO = 14;
    /**
     * Static, so once the accessor fills it, one NotificationManager is shared by every
     * BaseActivity instance.
     */
    static NotificationManager notificationManager;

    /**
     * Fetches the system notification service on the first call and returns the cached instance
     * afterwards.
     */
    public NotificationManager notificationManager() {
        if (BaseActivity.notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // API 26 and up get the Factory2 variant; older versions get the plain Factory. It is set
        // before super.onCreate so this factory is installed first, and it is given the AppCompat
        // delegate so AppCompat view creation still happens through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(getDelegate()));
        } else {
            LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump step into view inflation for every subclass
        // screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Copies the request code into the intent, so the started activity can read from its
        // extras which request launched it; every launch made through this override carries it.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the request code back to the waiting camera or video launch, or to
        // the matching refusal message.
        BaseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Uploads what the picker (PhotoPicker.REQUEST_CODE) returned: the video of a video task, else the photos,
     * for the task and place named in its extras. A path that is no stored Photo or Video is skipped.
     */
    protected void uploadPicked(Intent data) {
        String taskId = data.getStringExtra("taskId");
        Task task = Storage.shared().getTask(taskId);
        List<String> paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
        // Returns with no dialog when the task id matches no stored task, the picker sent no
        // paths, or SettingsUtil.canUpload refuses. An empty path list passes this check and leads
        // to an upload call with an empty list.
        if (task == null || paths == null || !SettingsUtil.canUpload(this))
            return;

        BoxStore store = ((SeldevexApplication) getApplication()).getBoxStore();
        // The task type decides which box is searched: a video task matches paths against
        // Video.videoUrl, and any other type matches them against Photo.imageUrl.
        if (task.type() == Task.Type.VIDEO) {
            List<Video> videos = new ArrayList<>();
            for (String path : paths) {
                // findFirst gives null when no record has exactly this URL, so only paths of
                // stored records reach the upload; when several records share the URL, the first
                // match is taken.
                Video video = store.boxFor(Video.class).query().equal(Video_.videoUrl, path).build().findFirst();
                if (video != null) videos.add(video);
            }
            UploadManager.uploadVideos(videos, taskId);
        } else {
            List<Photo> photos = new ArrayList<>();
            for (String path : paths) {
                Photo photo = store.boxFor(Photo.class).query().equal(Photo_.imageUrl, path).build().findFirst();
                if (photo != null) photos.add(photo);
            }
            // Only the photo upload receives placeId, which is null when the picker extras carry
            // none.
            UploadManager.uploadPhotos(photos, taskId, data.getStringExtra("placeId"));
        }
        // Shown after any upload call, even when every path was skipped and the list was empty.
        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }

    public void takePhoto(Task task, Place place) {
        // Android 10 (API 29) and up use the permission set that adds ACCESS_MEDIA_LOCATION; older
        // versions use the set whose rationale dialog is showRationaleForReadExternalStorage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BaseActivityPermissionsDispatcher._takePhotoApiLevel29WithPermissionCheck(this, task, place);
        } else{
            BaseActivityPermissionsDispatcher._takePhotoApiLevel19WithPermissionCheck(this, task, place);
        }
    }

    public void takeVideo(Task task) {
        BaseActivityPermissionsDispatcher._takeVideoWithPermissionCheck(this, task);
    }


    /**
     * The dispatcher shows this only on the pre-Q photo path, when the system says a rationale is
     * due. Allow re-issues the system prompt through proceed. Deny calls cancel, which tells the
     * user that the permission was denied.
     */
    void showRationaleForReadExternalStorage(final PermissionRequest request) {
        new MaterialDialog.Builder(this)
                .title(R.string.permission_required)
                .content(R.string.permission_read_storage_rationale)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .positiveColor(getResources().getColor(R.color.alert_action_button))
                .negativeText(R.string.deny)
                .positiveText(R.string.allow)
                .onPositive((dialog, which) -> request.proceed())
                .onNegative((dialog, which) -> request.cancel())
                .show();
    }

    /**
     * The dispatcher calls the next six handlers after a refusal: the read-storage ones for the
     * pre-Q photo request, the location ones for the Q photo request, and the camera ones for the
     * video request.
     */
    void onReadExternalStorageDenied() {
        Toast.makeText(this, R.string.permission_read_storage_denied, Toast.LENGTH_SHORT).show();
    }

    void onReadExternalStorageNeverAskAgain() {
        Toast.makeText(this, R.string.permission_read_storage_never_ask_again, Toast.LENGTH_SHORT).show();
    }

    void onLocationDenied() {
        Toast.makeText(this, R.string.permission_location_denied, Toast.LENGTH_SHORT).show();
    }

    void onLocationNeverAskAgain() {
        Toast.makeText(this, R.string.permission_location_never_ask_again, Toast.LENGTH_SHORT).show();
    }

    void onCameraDenied() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    void onCameraNeverAskAgain() {
        Toast.makeText(this, R.string.permission_camera_never_ask_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached from the dispatcher once the Q permission set is held; it starts the photo camera
     * with TAKE_PHOTO and leaves out placeId when no place is given.
     */
    public void _takePhotoApiLevel29(Task task, Place place) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("taskId", task.id);
        intent.putExtra("taskType", task.type());
        if (place != null)
            intent.putExtra("placeId", place.id);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Launches exactly as _takePhotoApiLevel29 does; the two differ only in which permission set
     * the dispatcher checked before calling.
     */
    public void _takePhotoApiLevel19(Task task, Place place) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("taskId", task.id);
        intent.putExtra("taskType", task.type());
        if (place != null)
            intent.putExtra("placeId", place.id);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Uses the cameraview package's CameraActivity rather than the one used for photos, and sends
     * no place id.
     */
    public void _takeVideo(Task task) {
        Intent intent = new Intent(this, com.seldevex.photo.cameraview.CameraActivity.class);
        intent.putExtra("taskId", task.id);
        intent.putExtra("taskType", task.type());
        startActivityForResult(intent, TAKE_VIDEO);
    }

}
