/*
 * Shows a parent task named by the "taskId" extra, with its child tasks in a pager, and queues
 * photos or videos picked for a task for upload. onCreate closes the activity at once when Storage
 * has no such task. Otherwise it collects the ids of tasks whose parentId equals this task's id
 * and, only when there are some, refreshes their counters and builds the pager in the callback.
 * The description dialog opens by itself on the first visit for each task, and later from the
 * options menu. Picker results come back through onActivityResult, which looks up the task named
 * in the result and routes by its type to the photo or video upload path.
 */
package com.seldevex.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.fragments.ParentTaskFragment;
import com.seldevex.photo.fragments.TaskDescriptionFragment;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.SettingsUtil;
import com.seldevex.photo.utils.SharedPreferences;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

public class ParentTaskActivity extends BaseActivity {

    /**
     * Set in onCreate from the application's store, before the task lookup; the upload methods
     * query and save through the two boxes.
     */
    BoxStore storage;
    Box<Photo> photoBox;
    Box<Video> videoBox;


    /**
     * Builds each page fragment once and keeps it in a field, so repeated getItem calls for a
     * position return the same instance; each fragment gets the activity's "taskId" extra as its
     * only argument. getCount reports one page, so the pager only asks for position 0, and the
     * description page and its title come into play only if that count grows.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        private ParentTaskFragment taskFragment;
        private TaskDescriptionFragment descriptionFragment;

        PagerAdapter(Context context, FragmentManager fm) { super(fm); mContext = context; }
        @Override public int getCount() { return 1;}
        @Override
        public Fragment getItem(int position){
            switch (position){
                case 0:
                    // Created on the first request only; later requests reuse the cached fragment.
                    if (taskFragment == null) {
                        String taskId = getIntent().getStringExtra("taskId");
                        Bundle args = new Bundle();
                        args.putString("taskId", taskId);
                        taskFragment = new ParentTaskFragment();
                        taskFragment.setArguments(args);
                    }
                    return taskFragment;
                case 1:
                    if (descriptionFragment == null) {
                        String taskId = getIntent().getStringExtra("taskId");
                        Bundle args = new Bundle();
                        args.putString("taskId", taskId);
                        descriptionFragment = new TaskDescriptionFragment();
                        descriptionFragment.setArguments(args);
                    }
                    return descriptionFragment;
            }
            return null;
        }

        @Override public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return mContext.getString(R.string.tasks).toUpperCase();
                case 1:
                    return mContext.getString(R.string.description).toUpperCase();
            }
            return null;
        }
    }

    /**
     * Never null once onCreate returns normally, because a missing task finishes the activity
     * before anything reads it.
     */
    Task task;
    /**
     * Assigned only inside the counters callback, so it stays null when the task has no children
     * and until that callback runs.
     */
    ParentTaskActivity.PagerAdapter pagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_task);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener((View v) -> {
            onBackPressed();
        });

        SeldevexApplication application = (SeldevexApplication) getApplication();
        storage = application.getBoxStore();
        photoBox = storage.boxFor(Photo.class);
        videoBox = storage.boxFor(Video.class);

        String taskId = getIntent().getStringExtra("taskId");
        task = Storage.shared().getTask(taskId);

        // With no stored task the activity closes before analytics, the title or the child scan
        // run, since each of them reads task fields.
        if(task == null){
            finish();
            return;
        }

        Analytics.trackEvent("parent_task", task);

        TextView titleView = toolbar.findViewById(R.id.title);
        titleView.setText(task.title);
        // Both toolbar titles are cleared so the task title appears only in the custom title view.
        toolbar.setTitle(null);
        getSupportActionBar().setTitle(null);

        // Children are found by scanning every stored task for a parentId equal to this task's id;
        // tasks with a null parentId are skipped.
        List<String> ids = new ArrayList<>();
        for(Task t: Storage.shared().allTasks()){
            if(t.parentId!=null && t.parentId.equals(task.id)){
                ids.add(t.id);
            }
        }

        if(ids.size() > 0) {
            // The content stays hidden behind the progress bar until the counters update calls
            // back, and only then are the pager and tabs built.
            Storage.shared().updateTasksCountersByIds(ids, () -> {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.content_container).setVisibility(View.VISIBLE);

                ViewPager viewPager = findViewById(R.id.view_pager);
                viewPager.setOffscreenPageLimit(2);
                pagerAdapter = new ParentTaskActivity.PagerAdapter(this, getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);

                TabLayout tabLayout = findViewById(R.id.tab_layout);
                tabLayout.setupWithViewPager(viewPager);
            });
        } else {
            // With no child tasks the progress bar is swapped for the content container right
            // away, but no adapter or tabs are set up.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.content_container).setVisibility(View.VISIBLE);
        }

        ((ActionMenuView) findViewById(R.id.action_menu)).setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // CLEAR_TOP returns to an existing MainActivity in the task and closes the
                // activities above it; returning false leaves the click marked as not consumed.
                if (item.getItemId() == R.id.action_home) {
                    Intent intent = new Intent(ParentTaskActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    ParentTaskActivity.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return false;
            }
        });


        // The "_desc" key records that the description was shown for this task id. It is written
        // before the dialog opens, so the dialog opens by itself only on the first visit for each
        // task.
        if (!SharedPreferences.environment().has(task.id+"_desc")) {
            SharedPreferences.environment().put(task.id + "_desc", "done");
            showTaskDescription();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The action items go into the toolbar's ActionMenuView, while the side menu, which holds
        // action_description, goes into the standard options menu.
        inflater.inflate(R.menu.parent_task_action_menu, ((ActionMenuView) findViewById(R.id.action_menu)).getMenu());
        inflater.inflate(R.menu.parent_task_side_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_description) {
            showTaskDescription();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTaskDescription(){
        Analytics.trackEvent("task_description", task);
        new MaterialDialog.Builder(this)
                .title(task.title)
                .content(task.description)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            if (data != null) {
                // The task comes from the result's own "taskId" extra rather than the activity's
                // task field; an id that Storage no longer knows ends handling here.
                String taskId = data.getStringExtra("taskId");
                Task task = Storage.shared().getTask(taskId);
                if(task==null)
                    return;
                // Both types read their selection from the same "SELECTED_PHOTOS" extra, and only
                // the photo path passes a "placeId"; tasks of other types are ignored.
                if (task.type() == Task.Type.PHOTO_UPLOADING) {
                    uploadPhotos(taskId, data.getStringExtra("placeId"), data.getStringArrayListExtra("SELECTED_PHOTOS"));
                } else if (task.type() == Task.Type.VIDEO) {
                    uploadVideos(taskId, data.getStringArrayListExtra("SELECTED_PHOTOS"));
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Each URL is matched to stored Photos by imageUrl. Only the first match is queued, but every
     * match is saved back, and URLs with no stored Photo are skipped. When uploading is not
     * allowed, nothing is queued and no dialog is shown.
     */
    private void uploadPhotos(String taskId, String placeId, List<String> data) {
        if (!SettingsUtil.canUpload(this))
            return;

        List<Photo> photos = new ArrayList<>();
        for (String url : data) {
            List<Photo> photo = photoBox.query().equal(Photo_.imageUrl, url).build().find();
            if (photo.isEmpty()) continue;
            photos.add(photo.get(0));
            photoBox.put(photo);
        }
        UploadManager.uploadPhotos(photos, taskId, placeId);
        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }

    /**
     * Works like uploadPhotos, but matches stored Videos by videoUrl and queues them without a
     * place id.
     */
    private void uploadVideos(String taskId, List<String> data) {
        if (!SettingsUtil.canUpload(this))
            return;

        List<Video> videos = new ArrayList<>();
        for (String url : data) {
            List<Video> video = videoBox.query().equal(Video_.videoUrl, url).build().find();
            if (video.isEmpty()) continue;
            videos.add(video.get(0));
            videoBox.put(video);
        }
        UploadManager.uploadVideos(videos, taskId);
        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }

}
