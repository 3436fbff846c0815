/*
 * Shows the details of one photo task, loaded from Storage by the "taskId" argument, and embeds a
 * SamplesFragment of example images when the task has samples. onCreateView loads the task and
 * sets up the samples child fragment; onViewCreated and each UploadCompletedEvent then fill the
 * text fields through updateContent. Events arrive only between onStart and onStop, while the
 * fragment is registered on the EventBus.
 */
package com.seldevex.photo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.seldevex.photo.R;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.TaskUpdatedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.network.beans.Location;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoTaskFragment extends Fragment {


    Task task;
    Place place;
    Location location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_task, container, false);
        String taskId = getArguments().getString("taskId");
        // The task is loaded here rather than in onCreate, so it is looked up again each time the
        // view is recreated.
        task = Storage.shared().getTask(taskId);

        // With no task the bare layout is returned, and updateContent also stops early, so every
        // field keeps its inflated value.
        if (task == null) return view;
        NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setFocusableInTouchMode(true);
        // The scroll view takes focus before any of its children.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        View imagesExamplesContainer = view.findViewById(R.id.photo_examples_container);
        // Samples and thumbnails go to the child fragment as Serializable arguments.
        if (task.hasSamples()) {
            imagesExamplesContainer.setVisibility(View.VISIBLE);

            Bundle args = new Bundle();
            args.putSerializable("samples", task.samples());
            args.putSerializable("thumbnails", task.thumbnails());

            Fragment fragment = new SamplesFragment();
            fragment.setArguments(args);

            // A new SamplesFragment replaces any one restored with the view, every time the view is
            // created.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        } else {
            imagesExamplesContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateContent();
    }

    protected void updateContent() {
        // Returns early if called before the view exists or when no task was found.
        if (getView() == null || task == null) return;

        TextView title = getView().findViewById(R.id.title);
        title.setText(task.title);

        TextView details = getView().findViewById(R.id.details);
        details.setText(task.description);

        TextView price = getView().findViewById(R.id.price);
        // Two decimals after a dollar sign, e.g. 2.5 becomes "$2.50"; with no locale given, the
        // default locale picks the decimal separator.
        price.setText(String.format("$%.2f", task.price));

        TextView earningsLabel = getView().findViewById(R.id.earnings_label);
        earningsLabel.setText(String.format("%s %s", getString(R.string.earnings_per), task.unit ));

        TextView expirationDate = getView().findViewById(R.id.expiration_date);
        expirationDate.setText(task.expirationDateTimeString());

        TextView availableTasks = getView().findViewById(R.id.available_tasks);
        availableTasks.setText(String.valueOf(task.userAvailableCount));

        TextView minCountTitle = getView().findViewById(R.id.min_count_title);
        // For a unit of "photo" this reads as the number_of string, then "photo(s)", then the
        // per_task string.
        minCountTitle.setText(String.format("%s %s(s) %s", getString(R.string.number_of), task.unit, getString(R.string.per_task)));

        TextView minCount = getView().findViewById(R.id.min_count_value);
        minCount.setText(String.valueOf(task.imagesCount));

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        if (task != null && event.getTask().id.equals(task.id)) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdatedEvent event) {
    }

    /**
     * Refills the fields from the task object already held; it is not reloaded from Storage here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event) {
        updateContent();
    }

}
