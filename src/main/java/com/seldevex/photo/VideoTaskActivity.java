/*
 * Hosts one video task, looked up by the "taskId" intent extra, and closes unless that task exists
 * and is of VIDEO type. The screen shows a VideoTaskFragment, a camera button and an upload
 * button. Upload opens a picker limited to the task's stored Video records that are neither
 * submitted nor uploading; the chosen path is matched back to records in the ObjectBox Video box
 * and handed to UploadManager. updateFabs applies the same rule to button visibility on resume,
 * after an upload starts and on UploadCompletedEvent. EventBus events arrive only between onStart
 * and onStop.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.TaskUpdatedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.fragments.VideoTaskFragment;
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

public class VideoTaskActivity extends BaseActivity {

    /**
     * Set once in onCreate; every listener and event handler below reads it.
     */
    Task task;

    BoxStore storage;
    /**
     * Video records from the app-wide store, queried by task id and by file path.
     */
    Box<Video> box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_task);

        String taskId = getIntent().getStringExtra("taskId");
        task = Storage.shared().getTask(taskId);

        // A missing or non-video task ends the screen here, before the store, views or fragment
        // are set up.
        if (task == null || task.type() != Task.Type.VIDEO) {
            finish();
            return;
        }

        Analytics.trackEvent("video_task", task);

        storage = ((SeldevexApplication) getApplication()).getBoxStore();
        box = storage.boxFor(Video.class);

        // Any fragment already in the map frame of the shared photo-task layout is removed; this
        // screen adds none there.
        Fragment mapFragment =
                getSupportFragmentManager().findFragmentById(R.id.map_content_frame);

        if (mapFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Up navigation goes through onBackPressed, so the slide-out transition plays here too.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView title = toolbar.findViewById(R.id.title);
        title.setText(task.title);

        toolbar.setTitle(null);
        getSupportActionBar().setTitle(null);

        ActionMenuView actionMenu = findViewById(R.id.action_menu);
        actionMenu.setOnMenuItemClickListener((item) -> {
            // Home returns to MainActivity and clears the activities above an existing instance.
            // The listener returns false for every item.
            if (item.getItemId() == R.id.action_home) {
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }

            return false;
        });

        Drawable toolbarGradient = ContextCompat.getDrawable(this, R.drawable.toolbar_gradient);
        if (toolbarGradient != null) {
            AppBarLayout appbar = findViewById(R.id.app_bar_layout);
            appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, offset) -> {
                // Alpha falls from 100 to 0 as the bar collapses: an offset of -50 with a scroll
                // range of 200 gives 100 - 25 = 75. Offset 0 is checked first, and a zero range
                // with a nonzero offset falls into the second case, so the division never sees
                // zero.
                if (offset == 0) {
                    toolbarGradient.setAlpha(100);
                } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                    toolbarGradient.setAlpha(0);
                } else {
                    toolbarGradient.setAlpha(
                            100 -
                                    ((int) (Math.abs(offset) * 1.0 /
                                            appBarLayout.getTotalScrollRange() * 100)));
                }
            });
        }

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));

        Bundle bundle = new Bundle();
        // The fragment receives the task id under the same "taskId" key.
        bundle.putSerializable("taskId", task.id);

        Fragment videoTaskFragment = new VideoTaskFragment();
        videoTaskFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, videoTaskFragment);
        transaction.commit();

        FloatingActionButton fabCamera = findViewById(R.id.fab_camera);
        fabCamera.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_videocam).color(Color.WHITE).sizeDp(60).contourColor(Color.TRANSPARENT).contourWidthDp(10));
        fabCamera.setOnClickListener((v) -> takeVideo(task));

        FloatingActionButton fabUpload = findViewById(R.id.fab_upload);
        fabUpload.setOnClickListener((v) -> {
            // Repeats the type check made in onCreate before the picker opens.
            if (task.type() != Task.Type.VIDEO) {
                return;
            }

            ArrayList<String> videoPaths = new ArrayList<>();

            // Builds the picker's list from this task's videos. A null submitted flag counts as
            // not submitted, and a video with no upload, or with an upload in any state except
            // IN_PROGRESS, stays eligible.
            for (Video video : box.query().equal(Video_.taskId, task.id).build().find()) {
                if (Boolean.TRUE.equals(video.getIsSubmitted())) {
                    continue;
                }

                VideoUpload upload = video.getUpload().getTarget();
                if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS) {
                    continue;
                }

                videoPaths.add(video.getVideoUrl());
            }

            Bundle extras = new Bundle();
            extras.putSerializable("taskId", task.id);

            // Exactly one video must be picked. The request code must match onActivityResult,
            // which reads "taskId" back from the result Intent.
            PhotoPicker.builder()
                    .setShowCamera(false)
                    .setPhotoCount(1)
                    .setMinPhotoCount(1)
                    .setPhotos(videoPaths)
                    .setShowGif(false)
                    .setShowVideo(true)
                    .setPreviewEnabled(true)
                    .start(this, PhotoPicker.REQUEST_CODE, extras);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so events sent while stopped are missed; the updateFabs
        // call in onResume brings the buttons back in line.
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

        // A cancelled picker uploads nothing.
        if (resultCode == RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            if (data != null) {
                String taskId = data.getStringExtra("taskId");
                // Picked paths come back under "SELECTED_PHOTOS", and the task id is the one put
                // into the picker extras.
                List<String> paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                uploadVideos(taskId, paths);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        ActionMenuView actionMenu = findViewById(R.id.action_menu);
        // The menu is inflated into the toolbar's ActionMenuView rather than the menu passed in,
        // so item clicks reach the listener set in onCreate.
        inflater.inflate(R.menu.photo_task_action_menu, actionMenu.getMenu());

        return true;
    }

    private void uploadVideos(String taskId, List<String> videos) {
        // When uploading is not allowed, the method returns silently: no upload, no dialog and no
        // button update.
        if (!SettingsUtil.canUpload(this)) {
            return;
        }

        List<Video> list = new ArrayList<>();

        for (String videoUrl : videos) {
            // Only the first stored Video of each picked path is uploaded; a path without one is
            // skipped.
            List<Video> selected = box.query().equal(Video_.videoUrl, videoUrl).build().find();
            if (selected.isEmpty()) continue;
            list.add(selected.get(0));
            // Every record found for the path is written back, not only the one that was queued.
            box.put(selected);
        }

        // If no picked path matched a record, an empty list is passed and the "uploading started"
        // dialog still shows.
        UploadManager.uploadVideos(list, taskId);

        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();

        // Recomputed right away from whatever upload statuses the box now holds.
        updateFabs();
    }

    /**
     * The camera button shows only for VIDEO tasks. The upload button shows as soon as
     * one video is neither submitted nor uploading.
     */
    public void updateFabs() {
        if (task != null && task.type() == Task.Type.VIDEO) {
            findViewById(R.id.fab_camera).setVisibility(View.VISIBLE);
            // Records whether an eligible video was found; the loop stops at the first one.
            boolean ok = false;

            for (Video video : box.query().equal(Video_.taskId, task.id).build().find()) {
                if (Boolean.TRUE.equals(video.getIsSubmitted())) {
                    continue;
                }

                VideoUpload upload = video.getUpload().getTarget();
                if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS) {
                    continue;
                }

                findViewById(R.id.fab_upload).setVisibility(View.VISIBLE);
                ok = true;
                break;
            }

            // With no eligible video, including a task that has none stored, the upload button is
            // hidden.
            if (!ok) {
                findViewById(R.id.fab_upload).setVisibility(View.GONE);
            }
        } else {
            // Reached when task is null or not VIDEO; both buttons are hidden.
            findViewById(R.id.fab_camera).setVisibility(View.GONE);
            findViewById(R.id.fab_upload).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event) {
        updateFabs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        // Ids are compared with equals, so only the removal of this exact task closes the screen.
        if (event.getTask().id.equals(task.id)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation replaces the default closing transition.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdatedEvent event) {
    }
}
