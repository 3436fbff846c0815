/*
 * Shows the tasks named by the "taskIds" argument as a horizontal strip that snaps one card into
 * place at a time, and keeps the strip in step with a map in the host activity. onActivityCreated
 * keeps the stored tasks with those ids that the user can take, sorts them by priority and builds
 * a TasksAdapter whose actions start capture, the photo picker or a map screen. Settling on a new
 * card tells the host TasksMapActivity which marker to select, and setSelected moves the strip
 * back from a marker. The position field is the current card index shared by the scroll listener,
 * setSelected and onHiddenChanged, and the counter shows it one-based.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.BaseActivity;
import com.seldevex.photo.MapActivity;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.ParentPlacesMapActivity;
import com.seldevex.photo.ParentTaskActivity;
import com.seldevex.photo.PhotoTaskActivity;
import com.seldevex.photo.PlacesMapActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.TasksMapActivity;
import com.seldevex.photo.VideoTaskActivity;
import com.seldevex.photo.adapters.TasksAdapter;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.interfaces.TaskActionsListener;
import com.seldevex.photo.network.beans.Location;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.ItemClickSupport;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

public class TasksWidgetFragment extends Fragment {

    /**
     * The application's ObjectBox store, from which the photo and video boxes are opened.
     */
    BoxStore storage;
    Box<Photo> photoBox;
    Box<Video> videoBox;

    RecyclerView recyclerView;
    TasksAdapter adapter;
    /**
     * Filtered, priority-sorted tasks; a card's adapter position is its index here.
     */
    List<Task> tasks;
    /**
     * Index of the card last settled on or selected; it starts at 0, matching the initial "1/N"
     * counter.
     */
    int position;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tasks_widget, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tasks_view);
        List<String> taskIds = (List<String>) getArguments().getSerializable("taskIds");
        TextView counterView = (TextView) rootView.findViewById(R.id.counter);
        // Here N is the number of ids passed in, while later counter texts use the filtered task
        // count.
        counterView.setText(String.format("1/%d", taskIds.size()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is no adapter when onActivityCreated returned early, so resume only rebinds a
        // strip that was built.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host's application to be SeldevexApplication.
        storage = ((SeldevexApplication) getActivity().getApplication()).getBoxStore();
        photoBox = storage.boxFor(Photo.class);
        videoBox = storage.boxFor(Video.class);

        tasks = new ArrayList<>();

        ArrayList<String> taskIds = (ArrayList<String>) getArguments().getSerializable("taskIds");

        List<Task> allTasks = Storage.shared().tasks();
        // With no stored task list, the strip stays empty: no adapter, scroll or click listeners
        // are set.
        if (allTasks == null) {
            return;
        }

        for (Task task : allTasks) {
            // Each stored task is checked once, so a repeated id in taskIds doesn't add a card
            // twice.
            if (taskIds.contains(task.id)) {
                tasks.add(task);
            }
        }

        tasks = clearTasks(tasks);

        // If no tasks remain after filtering, the list is left without an adapter.
        if (tasks.size() == 0) {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);

        // 8dp in pixels; at a density of 2.0 this is 16px.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // The decoration is added only when the list has none, so a repeated call doesn't stack
        // the offsets.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    outRect.top = 0;
                    outRect.right = 0;
                    outRect.bottom = 0;
                    // Only the first card gets left padding and only the last card gets right
                    // padding. With a single card the first branch wins, so it gets left padding
                    // only.
                    if (parent.getChildLayoutPosition(view) == 0) {
                        outRect.left = (int) padding;
                    } else if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                        outRect.left = 0;
                        outRect.right = (int) padding;
                    }
                }
            });
        }

        // Each card is the screen width minus two paddings; for example, 1080px - 2 × 16px =
        // 1048px, so a card plus its edge padding fills the screen.
        int width = (int) (displayMetrics.widthPixels - 2 * padding);

        adapter = new TasksAdapter(getActivity(), tasks, photoBox, videoBox, width, new TaskActionsListener() {
            @Override
            public void onTakePhoto(Task task) {
                if (task.type() == Task.Type.PHOTO_UPLOADING || task.type() == Task.Type.PLACES) {
                    // Photo and places tasks take a photo tied to their first place, or to no
                    // place when the list is empty or null.
                    Place place = task.places != null && task.places.size() > 0 ? task.places.get(0) : null;
                    ((BaseActivity) getActivity()).takePhoto(task, place);
                } else if (task.type() == Task.Type.VIDEO) {
                    ((BaseActivity) getActivity()).takeVideo(task);
                }
            }

            @Override
            public void onSubmitTask(Task task) {

                if (task.type() == Task.Type.PHOTO_UPLOADING || task.type() == Task.Type.PLACES) {
                    ArrayList<String> paths = new ArrayList<>();
                    // Preselects this task's local photos that are not yet submitted and not
                    // mid-upload. A task with places keeps only photos of its first place.
                    for (Photo photo : photoBox.query().equal(Photo_.taskId, task.id).build().find()) {
                        if (Boolean.TRUE.equals(photo.getIsSubmitted())) {
                            continue;
                        }
                        Upload upload = photo.getUpload().getTarget();
                        if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) {
                            continue;
                        }
                        if (task.places == null || task.places.size() <= 0) {
                            paths.add(photo.getImageUrl());
                        } else {
                            Place place = task.places.get(0);
                            if (place.id.equals(photo.getPlaceId())) {
                                paths.add(photo.getImageUrl());
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("taskId", task.id);
                    if (task.places != null && task.places.size() > 0) {
                        bundle.putSerializable("placeId", task.places.get(0).id);
                    }

                    // Photo and video picks both use the picker's request code and carry the task id in the
                    // bundle.
                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(task.imagesCount)
                            .setMinPhotoCount(task.imagesCount)
                            .setPhotos(paths)
                            .setShowGif(false)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, bundle);
                } else if (task.type() == Task.Type.VIDEO) {
                    ArrayList<String> paths = new ArrayList<>();
                    // Video tasks use the same submitted and upload filters with no place check,
                    // and the picker allows exactly one item with videos shown.
                    for (Video video : videoBox.query().equal(Video_.taskId, task.id).build().find()) {
                        if (Boolean.TRUE.equals(video.getIsSubmitted())) {
                            continue;
                        }
                        VideoUpload upload = video.getUpload().getTarget();
                        if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS) {
                            continue;
                        }
                        paths.add(video.getVideoUrl());
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("taskId", task.id);

                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(1)
                            .setMinPhotoCount(1)
                            .setPhotos(paths)
                            .setShowGif(false)
                            .setShowVideo(true)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, bundle);
                }
            }

            @Override
            public void onFindLocation(Task task) {
                Location location = null;
                Place place = null;
                // Where to look is chosen in order: the first place's geometry, then the task's
                // place geometry, then the task's own location. If none gives a location, nothing
                // opens.
                if (task.places != null && task.places.size() > 0) {
                    place = task.places.get(0);
                    location = place.geometry.location;
                } else if (task.place != null && task.place.geometry != null) {
                    location = task.place.geometry.location;
                } else if (task.location != null) {
                    location = task.location;
                }
                if (location == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MapActivity.class);
                // placeId is added only when the location came from the places list.
                if (place != null) {
                    intent.putExtra("placeId", place.id);
                }
                intent.putExtra("taskId", task.id);
                intent.putExtra("latitude", location.latitude);
                intent.putExtra("longitude", location.longitude);
                startActivity(intent);
            }
        }) {

            @Override
            protected void renderPlacesTask(TaskViewHolder holder, Task task) {
                // After the base rendering, the stack view is hidden and the title and details are
                // replaced with the first place's name and a formatted instruction.
                super.renderPlacesTask(holder, task);

                holder.stackView.setVisibility(View.GONE);

                // An empty places list blanks the title and details and leaves the action view as
                // the base rendering left it.
                if (task.places.size() == 0) {
                    holder.titleView.setText(null);
                    holder.detailsView.setText(null);
                    return;
                }

                holder.actionView.setVisibility(View.VISIBLE);
                holder.progressTextView.setText(null);
                holder.progressTitleView.setText(null);

                Place place = task.places.get(0);
                holder.titleView.setText(place.name);

                // The resource is formatted with imagesCount, unit and place name in that order,
                // so its format specifiers must match these three arguments.
                String text = context.getString(R.string.take_n_photos_of_something);
                holder.detailsView.setText(String.format(text, task.imagesCount, task.unit, place.name));
            }

            @Override
            protected void renderSamples(TaskViewHolder holder, Task task) {
                // Template thumbnails are preferred, and the task's own thumbnails are used only
                // when the template gives none.
                List<String> samples = new ArrayList<>();

                if (task.templateId != null) {
                    Task template = Storage.shared().getTask(task.templateId);
                    if (template != null) {
                        samples.addAll(template.thumbnails());
                    }
                }
                if (samples.size() == 0) {
                    samples.addAll(task.thumbnails());
                }
                // Samples are never shown in the widget
                holder.samplesContainerView.setVisibility(View.GONE);
            }

        };

        recyclerView.setAdapter(adapter);
        // The snap helper settles one card after each fling, and the scroll listener below reads
        // the settled card.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // This runs only after the snap has finished.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // When no card is fully visible, the first partly visible card is used
                    // instead.
                    if (position == RecyclerView.NO_POSITION) {
                        position = layoutManager.findFirstVisibleItemPosition();
                    }
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Only a change of card updates the stored index, tells the host activity
                    // (which must be a TasksMapActivity) to select that task's marker, and sets
                    // the counter; for example, index 2 of 5 tasks shows "3/5".
                    if (position != TasksWidgetFragment.this.position) {
                        TasksWidgetFragment.this.position = position;
                        ((TasksMapActivity)getActivity()).selectMarker(tasks.get(position));
                        TextView counterView = getView().findViewById(R.id.counter);
                        counterView.setText(String.format("%d/%d", position + 1, tasks.size()));
                    }
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {

            // tasks matches the adapter's positions, so the tapped index picks the card's task.
            Task task = tasks.get(position);
            Intent intent;

            switch (task.type()) {

                case PHOTO_UPLOADING:
                    intent = new Intent(getActivity(), PhotoTaskActivity.class);
                    intent.putExtra("taskId", task.id);
                    // Photo and video screens also get the full taskIds argument list, unfiltered;
                    // the other task types get only their own id.
                    intent.putExtra("taskIds", taskIds);
                    startActivity(intent);
                    break;
                case VIDEO:
                    intent = new Intent(getActivity(), VideoTaskActivity.class);
                    intent.putExtra("taskId", task.id);
                    intent.putExtra("taskIds", taskIds);
                    startActivity(intent);
                    break;
                case PLACES:
                    intent = new Intent(getActivity(), PlacesMapActivity.class);
                    intent.putExtra("taskId", task.id);
                    startActivity(intent);
                    break;
                case PARENT:
                    intent = new Intent(getActivity(), ParentTaskActivity.class);
                    intent.putExtra("taskId", task.id);
                    startActivity(intent);
                    break;
                case PARENT_PLACES:
                    intent = new Intent(getActivity(), ParentPlacesMapActivity.class);
                    intent.putExtra("taskId", task.id);
                    startActivity(intent);
                    break;

            }

            // The slide transition is applied after the switch even for a task type with no case,
            // when no activity was started.
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });

    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (!isHidden) {
            // Scrolling waits for the next layout pass, because the list may not have laid out its
            // cards yet when the fragment is shown again. The listener removes itself, so it runs
            // once.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getLayoutManager().scrollToPosition(position);
                    // The 1px nudge starts scroll motion so the snap helper re-aligns the restored
                    // card.
                    recyclerView.smoothScrollBy(1, 0);
                    vto.removeOnGlobalLayoutListener(this);
                }
            });
            TextView counterView = getView().findViewById(R.id.counter);
            counterView.setText(String.format("%d/%d", position + 1, tasks.size()));
        }
    }

    /**
     * Finds the first card with the task's id by linear search; for tasks [A, B, C], selecting C
     * gives index 2 and the counter "3/3".
     */
    public void setSelected(Task task) {
        int position = 0;
        for (Task aTask : tasks) {
            if (aTask.id.equals(task.id)) {
                break;
            }
            position += 1;
        }
        // A task that isn't found leaves the index at tasks.size(), and then nothing moves;
        // selecting the current card also does nothing.
        if (this.position != position && position != tasks.size()) {
            this.position = position;
            recyclerView.getLayoutManager().scrollToPosition(position);
            // A 1px smooth scroll starts scroll motion, so the snap helper re-aligns the card.
            recyclerView.smoothScrollBy(1, 0);
            TextView counterView = getView().findViewById(R.id.counter);
            counterView.setText(String.format("%d/%d", position + 1, tasks.size()));
        }
    }

    /**
     * A card matches only when both its task id and its first place id match, so a task card
     * without places is never selected here.
     */
    public void setSelected(Task inputTask, Place place) {
        int position = 0;
        for (Task task : tasks) {
            if (task.id.equals(inputTask.id)) {
                if (task.places != null && task.places.size() != 0 && task.places.get(0).id.equals(place.id)) {
                    break;
                }
            }
            position += 1;
        }
        // As in the one-argument version, no match or the current card leaves the strip where it
        // is.
        if (this.position != position && position != tasks.size()) {
            this.position = position;
            recyclerView.scrollToPosition(position);
            recyclerView.smoothScrollBy(1, 0);
            TextView counterView = getView().findViewById(R.id.counter);
            counterView.setText(String.format("%d/%d", position + 1, tasks.size()));
        }
    }

    /**
     * Rebinds every card; does nothing before an adapter exists.
     */
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter removes the place and then every card is rebound; nothing happens before an
     * adapter exists.
     */
    public void removePlace(String taskId, String placeId) {
        if (adapter != null) {
            adapter.removePlace(taskId, placeId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter removes the task and then every card is rebound; nothing happens before an
     * adapter exists.
     */
    public void removeTask(String taskId) {
        if (adapter != null) {
            adapter.removeTask(taskId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only tasks the user can take and sorts them by ascending priority. Collections.sort is
     * stable, so tasks with equal priority keep their stored order.
     */
    private List<Task> clearTasks(List<Task> tasks) {
        List<Task> res = new ArrayList<>();
        for (Task task : tasks) {
            if (task.isUserAvailable()) {
                res.add(task);
            }
        }
        Collections.sort(res, (t1, t2) -> t1.priority.compareTo(t2.priority));
        return res;
    }

}
