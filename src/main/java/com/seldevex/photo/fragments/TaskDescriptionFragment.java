/*
 * Shows the description of the task whose id comes in the "taskId" argument, looked up in the
 * shared Storage. A button switches the host activity's view_pager to a fixed page chosen by the
 * host's type. The fragment needs arguments holding "taskId" when its view is created.
 */
package com.seldevex.photo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldevex.photo.ParentPlacesMapActivity;
import com.seldevex.photo.ParentTaskActivity;
import com.seldevex.photo.PlacesMapActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

public class TaskDescriptionFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_task_description, container, false);

        TextView detailsView = (TextView) rootView.findViewById(R.id.details);

        String taskId = getArguments().getString("taskId");

        // The task is fetched by id when the view is created, so the text shows the stored
        // description at that moment.
        Task task = Storage.shared().getTask(taskId);

        detailsView.setText(task.description);

        View button = rootView.findViewById(R.id.tasks_button);

        // The host activity decides the target page: page 0 in ParentTaskActivity and
        // ParentPlacesMapActivity, page 1 in PlacesMapActivity. Under any other host the click
        // does nothing.
        button.setOnClickListener(v -> {
            if (getActivity() instanceof ParentTaskActivity) {
                ViewPager viewPager = (ViewPager) ((ParentTaskActivity) getActivity()).findViewById(R.id.view_pager);
                viewPager.setCurrentItem(0);
            } else if (getActivity() instanceof PlacesMapActivity) {
                ViewPager viewPager = (ViewPager) ((PlacesMapActivity) getActivity()).findViewById(R.id.view_pager);
                viewPager.setCurrentItem(1);
            } else if (getActivity() instanceof ParentPlacesMapActivity) {
                ViewPager viewPager = (ViewPager) ((ParentPlacesMapActivity) getActivity()).findViewById(R.id.view_pager);
                viewPager.setCurrentItem(0);
            }
        });

        return rootView;
    }
}
