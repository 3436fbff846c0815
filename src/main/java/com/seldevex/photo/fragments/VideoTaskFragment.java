/*
 * Shows the details of one task, looked up in Storage by the "taskId" argument, and embeds a
 * SamplesFragment built from the task's samples and thumbnails when it has any. onCreateView
 * inflates the layout, loads the task and sets up the samples area, and onViewCreated then fills
 * the text fields through updateContent. Between onStart and onStop the fragment is registered on
 * the default EventBus, and each UploadCompletedEvent runs updateContent again on the main thread.
 * When Storage returns null for the id, the task field stays null and the views keep their layout
 * defaults.
 */
package com.seldevex.photo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seldevex.photo.R;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.TaskUpdatedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoTaskFragment extends Fragment {
    /**
     * Set in onCreateView and read by every other method; null means Storage had no task for the
     * id, and updateContent and the TaskRemovedEvent handler both check for that.
     */
    Task task;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_task, container, false);
        // The fragment must be created with arguments holding a "taskId" string; if no arguments
        // bundle was set, getArguments() returns null and this line throws a NullPointerException.
        String taskId = getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);

        // With no task the bare layout is returned, so the samples area is never configured;
        // updateContent returns early for the same case.
        if (task == null) {
            return view;
        }

        // The scroll view is made focusable and takes focus before any of its descendants, so it
        // receives focus ahead of the children inside it.
        NestedScrollView scrollView = (NestedScrollView)view.findViewById(R.id.scroll_view);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        View container_view = view.findViewById(R.id.video_examples_container);

        // Samples and thumbnails go into the bundle as Serializable values, so both must be
        // serializable types for the child fragment to receive them.
        if (task.hasSamples()) {
            container_view.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putSerializable("samples", task.samples());
            bundle.putSerializable("thumbnails", task.thumbnails());
            Fragment fragment = new SamplesFragment();
            fragment.setArguments(bundle);
            // The child manager ties the samples fragment's lifecycle to this fragment's; replace
            // drops the one it restored after recreation.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        } else {
            container_view.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView has returned the view, so getView() is non-null here and
        // the fields can be filled.
        updateContent();
    }

    protected void updateContent() {
        // Called from both onViewCreated and the upload event handler, so it guards against a
        // missing view or task. The price gets two decimals, so 3.5 shows as "$3.50", and
        // String.format uses the default locale for the decimal separator.
        if (getView() == null || task == null) { return; }
        ((TextView) getView().findViewById(R.id.title)).setText(task.title);
        ((TextView) getView().findViewById(R.id.details)).setText(task.description);
        ((TextView) getView().findViewById(R.id.price)).setText(String.format("$%.2f", task.price));
        ((TextView) getView().findViewById(R.id.earnings_label)).setText(String.format("%s %s", getString(R.string.earnings_per), task.unit));
        ((TextView) getView().findViewById(R.id.expiration_date)).setText(task.expirationDateTimeString());
        ((TextView) getView().findViewById(R.id.available_tasks)).setText(String.valueOf(task.userAvailableCount));
        ((TextView) getView().findViewById(R.id.min_count_title)).setText(String.format("%s %s(s) %s", getString(R.string.number_of), task.unit, getString(R.string.per_task)));
        ((TextView) getView().findViewById(R.id.min_count_value)).setText(String.valueOf(task.videosCount));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only while it is started, so events posted while it is
        // stopped are not delivered here; this pairs with the unregister call in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // The fragment unregisters before super.onStop(), so no handler runs once it has left the
        // started state.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        if (task != null && event.getTask().id.equals(task.id)) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdatedEvent event) { }

    /**
     * EventBus delivers this on the main thread, so updateContent can touch views directly; it
     * shows the same task object again and does not read Storage a second time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event) {
        updateContent();
    }
}
