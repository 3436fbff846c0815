/*
 * Lists the subtasks of a parent task that are done at one place. It loads the parent from Storage
 * and finishes at once when the parent or the "taskIds" list is missing. It titles the toolbar,
 * then refreshes the subtasks' counters, and only when that finishes adds a
 * ParentPlacesTaskFragment with the same ids. A progress bar shows until then. Photo picker
 * results return to this activity and are passed to uploadPicked.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.seldevex.photo.fragments.ParentPlacesTaskFragment;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPicker;

/**
 * The subtasks of a parent task with places that are done at one place (extras "taskId" of the
 * parent, "placeId" and "taskIds"), with fresh counters.
 */
public class ParentPlacesTaskActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_places_task);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        Task parent = Storage.shared().getTask(getIntent().getStringExtra("taskId"));
        ArrayList<String> taskIds = getIntent().getStringArrayListExtra("taskIds");
        if (parent == null || taskIds == null) {
            finish();
            return;
        }
        String title = parent.title;
        // Starts from the parent's title. Each subtask whose place id equals "placeId" overwrites
        // it, so the last match wins; with no match the parent title stays.
        for (String id : taskIds) {
            Task subtask = Storage.shared().getTask(id);
            // Subtasks missing from Storage or without a place are skipped.
            if (subtask != null && subtask.place != null && subtask.place.id.equals(getIntent().getStringExtra("placeId"))) {
                title = subtask.place.name;
            }
        }
        ((TextView) toolbar.findViewById(R.id.title)).setText(title);

        Storage.shared().updateTasksCountersByIds(taskIds, () -> {
            // The counters arrive later; a screen already closing gets no fragment, since
            // committing one then would be pointless.
            if (isFinishing()) return;
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // The fragment receives the ids only, not the parent or place ids.
            Bundle args = new Bundle();
            args.putStringArrayList("taskIds", taskIds);
            ParentPlacesTaskFragment fragment = new ParentPlacesTaskFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result with data goes on; a cancelled pick does nothing.
        if (requestCode == PhotoPicker.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            uploadPicked(data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
