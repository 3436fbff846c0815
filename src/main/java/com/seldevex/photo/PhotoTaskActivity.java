/*
 * Shows one photo-uploading task: a map header when a location is known, the task fragment, a
 * camera button and an upload button. onCreate closes the activity when the "taskId" extra names
 * no stored task or a task of another type. The upload button opens the picker with the task's
 * pending photos preselected, and its result returns through onActivityResult to uploadPhotos.
 * updateFabs recalculates button visibility on resume, after queuing and on each completed upload.
 * EventBus events reach this screen only between onStart and onStop.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.TaskUpdatedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.fragments.PhotoTaskFragment;
import com.seldevex.photo.fragments.PhotoTaskMapFragment;
import com.seldevex.photo.network.beans.Location;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.SettingsUtil;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoTaskActivity extends BaseActivity {

    /**
     * Set in onCreate after the task check; the upload button, uploadPhotos and updateFabs all
     * query this Photo box.
     */
    BoxStore storage;
    Box<Photo> box;

    /**
     * Loaded in onCreate; a missing task, or one that is not photo uploading, closes the activity
     * before any view setup.
     */
    Task task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_task);

        String taskId = getIntent().getStringExtra("taskId");
        task = Storage.shared().getTask(taskId);
        if(task == null || task.type() != Task.Type.PHOTO_UPLOADING){
            finish();
            return;
        }

        Analytics.trackEvent("photo_task", task);

        SeldevexApplication application = (SeldevexApplication) getApplication();
        storage = application.getBoxStore();
        box = storage.boxFor(Photo.class);

        // A map fragment that the fragment manager restored after recreation is removed first, so
        // the frame holds at most the one map added below.
        Fragment mapFrag = getSupportFragmentManager().findFragmentById( R.id.map_content_frame);
        if (mapFrag != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mapFrag);
            transaction.commit();
        }

        // Location comes from the first available place, whose id also goes to the map. Failing
        // that it comes from task.place's geometry, then from task.location. If all are missing it
        // stays null and no map is shown.
        Place place = null;
        Location location = null;
        if(task.hasAvailablePlaces()) {
            place = task.availablePlaces().get(0);
            location = place.geometry.location;
        } else {
            if (task.place != null && task.place.geometry != null)
                location = task.place.geometry.location;
            else if (task.location != null)
                location = task.location;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener((View v) -> {
            onBackPressed();
        });

        TextView titleView = toolbar.findViewById(R.id.title);
        titleView.setText(task.title);
        toolbar.setTitle(null);
        getSupportActionBar().setTitle(null);

        ((ActionMenuView) findViewById(R.id.action_menu)).setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_home) {
                    Intent intent = new Intent(PhotoTaskActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    PhotoTaskActivity.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return false;
            }
        });


        Drawable actionBarBackgroundDrawable = ContextCompat.getDrawable(this, R.drawable.toolbar_gradient);
        if (actionBarBackgroundDrawable != null) {
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            // Fade the toolbar gradient out as the app bar collapses
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Drawable alpha runs from 0 to 255, so 100 is the most opaque value used
                    // here, at the fully expanded position.
                    if (verticalOffset == 0) {
                        actionBarBackgroundDrawable.setAlpha(100);
                    } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        actionBarBackgroundDrawable.setAlpha(0);
                    } else {
                        // Alpha falls in a straight line with the collapsed fraction: with a
                        // scroll range of 400 and an offset of -100, it is 100 - (int)(0.25 * 100)
                        // = 75.
                        actionBarBackgroundDrawable.setAlpha(100-(int)(1.0*Math.abs(verticalOffset)/appBarLayout.getTotalScrollRange()*100));
                    }
                }
            });
        }

        if(location != null) {
            // The gradient becomes the toolbar background only when there is a map; without a
            // location the toolbar gets the solid primary color, and the fade listener has no
            // visible effect.
            toolbar.setBackground(actionBarBackgroundDrawable);

            Bundle withLocation = new Bundle();
            // "placeId" is added only when a place was chosen, so the map gets none when the
            // location came from task.place or task.location.
            if(place != null)
                withLocation.putSerializable("placeId", place.id);
            withLocation.putSerializable("taskId", task.id);
            withLocation.putDouble("latitude", location.latitude);
            withLocation.putDouble("longitude", location.longitude);
            PhotoTaskMapFragment map = new PhotoTaskMapFragment();
            map.setArguments(withLocation);

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.map_content_frame, map);
            transaction.commit();
            findViewById(R.id.map_content_frame).setVisibility(View.VISIBLE);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        }


        Bundle args = new Bundle();
        args.putSerializable("taskId", task.id);
        PhotoTaskFragment photoTaskFragment = new PhotoTaskFragment();
        photoTaskFragment.setArguments(args);

        // replace drops a task fragment that the fragment manager restored after recreation
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, photoTaskFragment);
        transaction.commit();

        FloatingActionButton fab_camera = findViewById(R.id.fab_camera);
        fab_camera.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_photo_camera).color(Color.WHITE).sizeDp(60).contourColor(Color.TRANSPARENT).contourWidthDp(10));
        fab_camera.setOnClickListener((View v) -> takePhoto(task, null));

        FloatingActionButton fab_upload = findViewById(R.id.fab_upload);

        fab_upload.setOnClickListener((View v) -> {
            if (task.type() != Task.Type.PHOTO_UPLOADING)
                return;
            // Preselection uses the same test as updateFabs: the task's photos not marked
            // submitted (a null flag counts as not submitted) whose upload is missing or not
            // IN_PROGRESS.
            ArrayList<String> selectedPhotos = new ArrayList<>();
            List<Photo> photos = box.query().equal(Photo_.taskId, task.id).build().find();
            for (Photo photo : photos) {
                if (!Boolean.TRUE.equals(photo.getIsSubmitted())) {
                    Upload upload = photo.getUpload().getTarget();
                    if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) {
                        continue;
                    }
                    selectedPhotos.add(photo.getImageUrl());
                }
            }

            Bundle extras = new Bundle();
            extras.putSerializable("taskId", task.id);
            // Minimum and maximum are both imagesCount, so exactly that many photos must be
            // picked. The request code is what onActivityResult checks, and onActivityResult reads
            // the task id from a "taskId" extra on the result.
            PhotoPicker.builder()
                    .setShowCamera(false)
                    .setPhotoCount(task.imagesCount)
                    .setMinPhotoCount(task.imagesCount)
                    .setPhotos(selectedPhotos)
                    .setShowGif(false)
                    .setPreviewEnabled(true)
                    .start(PhotoTaskActivity.this, PhotoPicker.REQUEST_CODE, extras);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribers are registered only while the activity is started and run on the main
        // thread, so they may touch views; events posted while it is stopped are not delivered
        // here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Items may have been captured since the buttons were last set, on the camera screen.
        updateFabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            if (data != null) {
                uploadPhotos(data.getStringExtra("taskId"), data.getStringArrayListExtra("SELECTED_PHOTOS"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Only the toolbar's ActionMenuView is filled; nothing is added to the standard options
        // menu.
        inflater.inflate(R.menu.photo_task_action_menu, ((ActionMenuView) findViewById(R.id.action_menu)).getMenu());
        return true;
    }

    /**
     * Each selected URL is matched to a stored Photo by imageUrl, and the first match is queued; a
     * picked image that is not a stored Photo is skipped. If uploading is not allowed, nothing is
     * queued and the buttons are left unchanged.
     */
    private void uploadPhotos(String taskId, List<String> data) {
        if (!SettingsUtil.canUpload(this))
            return;

        List<Photo> photos = new ArrayList<>();
        for (String url : data) {
            List<Photo> photo = box.query().equal(Photo_.imageUrl, url).build().find();
            if (photo.isEmpty()) continue;
            photos.add(photo.get(0));
            // Every matching row is saved back, though only the first one is queued.
            box.put(photo);
        }

        // No place id is passed here, even when the map was given one.
        UploadManager.uploadPhotos(photos, taskId, null);
        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
        // The buttons are refreshed at once, and UploadCompletedEvent refreshes them again as
        // uploads finish.
        updateFabs();
    }

    /**
     * The camera button shows for any photo-uploading task. The upload button shows only when some
     * photo of the task is neither submitted nor tied to an IN_PROGRESS upload. For example, with
     * three photos where one is submitted, one is uploading and one is new, the count is 1 and the
     * button shows; once the new one starts uploading, the count is 0 and it hides. A null or
     * other-type task hides both buttons.
     */
    public void updateFabs() {
        if (task == null || task.type() != Task.Type.PHOTO_UPLOADING) {
            findViewById(R.id.fab_camera).setVisibility(View.GONE);
            findViewById(R.id.fab_upload).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fab_camera).setVisibility(View.VISIBLE);
            List<Photo> photos = box.query().equal(Photo_.taskId, task.id).build().find();
            int notSubmittedCount = 0;

            for (Photo photo : photos) {
                if (!Boolean.TRUE.equals(photo.getIsSubmitted())) {
                    Upload upload = photo.getUpload().getTarget();
                    if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) {
                        continue;
                    }
                    notSubmittedCount++;
                }
            }
            if (notSubmittedCount > 0) {
                findViewById(R.id.fab_upload).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fab_upload).setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        // Only the removal of this screen's task closes it; removals of other tasks are ignored.
        if(event.getTask().id.equals(task.id)) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdatedEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event) {
        updateFabs();
    }

}
