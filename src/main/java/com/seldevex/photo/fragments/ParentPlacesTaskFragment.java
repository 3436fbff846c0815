/*
 * Shows the sub-tasks whose ids arrive in the "taskIds" argument as a vertical list, sorted by
 * priority, and routes taps and card actions to other screens. refreshData looks each id up in
 * Storage, drops missing or user-unavailable tasks and hands the result to setSubtasks, which
 * feeds the shared subtasks list to the adapter. The list is first filled in onCreate, before the
 * adapter exists, so onActivityCreated can build the adapter from it. Later refreshes come from
 * onResume and from TaskRemovedEvent, which EventBus delivers only between onStart and onStop.
 * Photo and video records are read from the application's ObjectBox store to choose what the
 * picker preselects.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldevex.photo.BaseActivity;
import com.seldevex.photo.MapActivity;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.PhotoTaskActivity;
import com.seldevex.photo.PlacesMapActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.SurveyActivity;
import com.seldevex.photo.VideoTaskActivity;
import com.seldevex.photo.adapters.TasksAdapter;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.events.TaskRemovedEvent;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParentPlacesTaskFragment extends Fragment {
    RecyclerView recyclerView;
    List<Task> subtasks;
    TasksAdapter adapter;
    BoxStore storage;
    Box<Photo> photoBox;
    Box<Video> videoBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_task, container, false);

        recyclerView = view.findViewById(R.id.tasks_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run before the adapter is built; the data was already loaded in onCreate,
        // so there is nothing to refresh yet.
        if (adapter == null) {
            return;
        }

        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The subscription lives only while the fragment is started. A removal posted while it is
        // stopped is still shown, because onResume refreshes the list anyway.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before the views and adapter exist, so only the subtasks list is filled here; the
        // adapter picks it up in onActivityCreated.
        refreshData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create a Box for data access.
        storage = ((SeldevexApplication) getActivity().getApplication()).getBoxStore();
        photoBox = storage.boxFor(Photo.class);
        videoBox = storage.boxFor(Video.class);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // An 8dp inset converted to pixels, e.g. density 2.0 gives 16px.
        final float inset = getResources().getDisplayMetrics().density * 8;

        // onActivityCreated can run again on the same RecyclerView; the check keeps insets from
        // stacking.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = (int) inset;
                    outRect.right = (int) inset;

                    // Every card gets side insets; the first card also gets a top inset and the
                    // last a bottom inset. A single card matches the first branch only, so it gets
                    // no bottom inset.
                    if( parent.getChildLayoutPosition(view) == 0 ) {
                        outRect.top = (int) inset;
                        outRect.bottom = 0;
                    } else if( parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1 ) {
                        outRect.top = 0;
                        outRect.bottom = (int) inset;
                    }
                }
            });
        }

        int windowWidth = metrics.widthPixels;

        // The card width is the screen width minus both side insets, e.g. 1080px with a 16px inset
        // gives 1048px.
        adapter = new TasksAdapter(getActivity(), subtasks, photoBox, videoBox, (int) (windowWidth - inset * 2), new TaskActionsListener() {
            @Override
            public void onTakePhoto(Task task) {
                // Photo tasks that list places pass the first place so the capture is tied to it;
                // video capture takes only the task.
                if (task.type() == Task.Type.PHOTO_UPLOADING) {
                    Place place = null;

                    if (task.places != null && task.places.size() > 0) {
                        place = task.places.get(0);
                    }

                    ((BaseActivity) getActivity()).takePhoto(task, place);
                } else if (task.type() == Task.Type.VIDEO) {
                    ((BaseActivity) getActivity()).takeVideo(task);
                }
            }

            @Override
            public void onSubmitTask(Task task) {
                // Preselects the task's local images that are neither submitted nor uploading.
                // When the task has places, only images taken at its first place qualify. The
                // picker then asks for exactly imagesCount photos.
                if (task.type() == Task.Type.PHOTO_UPLOADING) {
                    ArrayList<String> urls = new ArrayList<>();
                    List<Photo> photos = photoBox.query().equal(Photo_.taskId, task.id).build().find();

                    for (Photo photo : photos) {
                        if (Boolean.TRUE.equals(photo.getIsSubmitted()))
                            continue;

                        Upload upload = photo.getUpload().getTarget();

                        if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS)
                            continue;

                        if (task.places != null && task.places.size() > 0) {
                            String placeId = task.places.get(0).id;

                            if (placeId.equals(photo.getPlaceId())) {
                                urls.add(photo.getImageUrl());
                            }
                        } else {
                            urls.add(photo.getImageUrl());
                        }
                    }

                    Bundle payload = new Bundle();
                    // The payload carries the ids through the picker so the activity's result
                    // handler for PhotoPicker.REQUEST_CODE knows which task, and which place, the
                    // chosen photos belong to.
                    payload.putSerializable("taskId", task.id);

                    if (task.places != null && task.places.size() > 0) {
                        payload.putSerializable("placeId", task.places.get(0).id);
                    }

                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(task.imagesCount)
                            .setMinPhotoCount(task.imagesCount)
                            .setPhotos(urls)
                            .setShowGif(false)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, payload);
                } else if (task.type() == Task.Type.VIDEO) {
                    ArrayList<String> urls = new ArrayList<>();
                    // Same filtering as for photos, without the place check. The picker is limited
                    // to exactly one video.
                    List<Video> videos = videoBox.query().equal(Video_.taskId, task.id).build().find();

                    for (Video video : videos) {
                        if (Boolean.TRUE.equals(video.getIsSubmitted()))
                            continue;

                        VideoUpload upload = video.getUpload().getTarget();

                        if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS)
                            continue;

                        urls.add(video.getVideoUrl());
                    }

                    Bundle payload = new Bundle();
                    payload.putSerializable("taskId", task.id);

                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(1)
                            .setMinPhotoCount(1)
                            .setPhotos(urls)
                            .setShowGif(false)
                            .setShowVideo(true)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, payload);
                }
            }

            @Override
            public void onFindLocation(Task task) {
                Place place = null;

                Location location = null;

                // Picks the centre in this order: the first place's location, the task's own place
                // geometry, then the task's location. If none is set, no map is opened.
                if( task.places != null && task.places.size() > 0 ) {
                    place = task.places.get(0);
                    location = place.geometry.location;
                } else if (task.place != null && task.place.geometry != null) {
                    // On se center sur la tache courrante
                    location = task.place.geometry.location;
                } else if (task.location != null) {
                    location = task.location;
                }

                if (location == null) {
                    return;
                }

                Intent mapActivity = new Intent(getActivity(), MapActivity.class);

                // placeId is added only when the location came from a place, so the map can tell
                // place-centred from task-centred views.
                if (place != null) {
                    mapActivity.putExtra("placeId", place.id);
                }

                mapActivity.putExtra("taskId", task.id);

                mapActivity.putExtra("latitude", location.latitude);
                mapActivity.putExtra("longitude", location.longitude);

                startActivity(mapActivity);
            }
        });

        recyclerView.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, idx, view) -> {
            // The tapped index can be past the end after a refresh shrinks the list, so such taps
            // are dropped.
            if (idx >= subtasks.size()) {
                return;
            }

            Task task = subtasks.get(idx);

            if( task.type() == Task.Type.SURVEY ) {
                // A survey unlocks only once some photo task among the argument ids has
                // finishedCount above zero. Otherwise an information dialog is shown instead.
                if( !hasFinishedPhotoTasks() ) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.survey_unavailable)
                            .content(R.string.please_complete_tasks_to_proceed)
                            .negativeText(R.string.ok)
                            .negativeColor(getResources().getColor(R.color.alert_action_button))
                            .show();

                    return;
                }

                Intent intent = new Intent(getActivity(), SurveyActivity.class);

                intent.putExtra("taskId", task.id);

                startActivity(intent);
            } else if( task.type() == Task.Type.PLACES ) {
                Intent intent = new Intent(getActivity(), PlacesMapActivity.class);

                intent.putExtra("taskId", task.id);

                startActivity(intent);
            } else if (task.type() == Task.Type.PHOTO_UPLOADING) {
                Intent intent = new Intent(getActivity(), PhotoTaskActivity.class);

                intent.putExtra("taskId", task.id);

                // The detail screens receive a one-element "taskIds" list next to "taskId".
                ArrayList<String> ids = new ArrayList<>();
                ids.add(task.id);
                intent.putExtra("taskIds", ids);

                startActivity(intent);
            } else if (task.type() == Task.Type.VIDEO) {
                Intent intent = new Intent(getActivity(), VideoTaskActivity.class);

                intent.putExtra("taskId", task.id);

                ArrayList<String> ids = new ArrayList<>();
                ids.add(task.id);
                intent.putExtra("taskIds", ids);

                startActivity(intent);
            }

            // Runs after every branch, including a type with no screen.
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });
    }

    private void setSubtasks(List<Task> subtasks ) {
        // Copies the list so sorting never reorders the caller's list. The adapter then shares
        // this copy.
        this.subtasks = new ArrayList<>(subtasks);

        // Sorts by priority in ascending order using its natural ordering.
        Collections.sort(this.subtasks, (lhs, rhs) -> lhs.priority.compareTo(rhs.priority));

        if( adapter != null ) {
            adapter.setTasks(this.subtasks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Delivered on the main thread, so the adapter can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        refreshData();
    }

    public void refreshData() {
        // The arguments must hold "taskIds", and each id is looked up again on every refresh.
        ArrayList<String> taskIds = getArguments().getStringArrayList("taskIds");

        List<Task> tasks = new ArrayList<>();

        for (String id : taskIds) {
            Task task = Storage.shared().getTask(id);

            if (task == null || !task.isUserAvailable())
                continue;

            tasks.add(task);
        }

        setSubtasks(tasks);

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns true as soon as any PHOTO_UPLOADING task in the arguments has finishedCount above
     * zero. Unlike refreshData, it does not skip tasks that are unavailable to the user.
     */
    public boolean hasFinishedPhotoTasks() {
        ArrayList<String> taskIds = getArguments().getStringArrayList("taskIds");

        for (String id : taskIds) {
            Task task = Storage.shared().getTask(id);

            if (task == null || task.type() != Task.Type.PHOTO_UPLOADING)
                continue;

            if (task.finishedCount > 0)
                return true;
        }

        return false;
    }
}
