/*
 * Shows the subtasks of one parent task as a vertical card list and sends taps and card actions to
 * the screens that capture, pick, locate or survey them. onCreate loads the parent task from
 * Storage by the "taskId" argument and builds the filtered, priority-sorted subtask list.
 * onActivityCreated then opens the photo and video boxes, builds the adapter on that list and
 * wires the click handler. onResume and each TaskRemovedEvent rebuild the list from
 * task.subtasks() and push it into the adapter. The fragment is registered on the EventBus only
 * between onStart and onStop, so events arrive only while it is started.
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

public class ParentTaskFragment extends Fragment {

    BoxStore storage;
    Task task;
    RecyclerView recyclerView;
    TasksAdapter adapter;

    /**
     * Filtered and sorted copy of task.subtasks(); setSubtasks replaces it with a new list each
     * time rather than changing it in place, and the click handler reads it to map a position to a
     * task.
     */
    List<Task> subtasks;
    Box<Photo> photoBox;
    Box<Video> videoBox;

    public ParentTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_parent_task, container, false);
        recyclerView = view.findViewById(R.id.tasks_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter stays null until onActivityCreated builds it, and task is null when no stored
        // task matched the id, so this skips both cases; otherwise the list is rebuilt in case
        // subtasks changed while the fragment was paused.
        if (adapter != null && task != null) {
            setSubtasks(task.subtasks());
            refreshData();
        }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set with a "taskId" entry; with no arguments at all this call throws.
        String taskId = getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);
        // With no task, subtasks stays null and onActivityCreated stops before building the
        // adapter, so the list shows nothing.
        if (task == null) return;
        setSubtasks(task.subtasks());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity's application must be a SeldevexApplication, or this cast throws.
        storage = ((SeldevexApplication) getActivity().getApplication()).getBoxStore();
        photoBox = storage.boxFor(Photo.class);
        videoBox = storage.boxFor(Video.class);
        if (task == null) return;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // Metrics of the default display, used below to size the cards from the full screen width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        // 8dp converted to pixels; for example, at density 2.0 the inset is 16 px.
        final float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Adding the decoration only when none exists keeps the insets from stacking if this runs
        // again on the same RecyclerView.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = (int) inset;
                    outRect.right = (int) inset;

                    // The first item gets a top inset only, the last a bottom inset only, and
                    // middle items no vertical inset. With a single item, position 0 also is the
                    // last one, but only the first branch runs, so it gets no bottom inset.
                    if (parent.getChildLayoutPosition(view) == 0) {
                        outRect.top = (int) inset;
                        outRect.bottom = 0;
                    } else if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                        outRect.top = 0;
                        outRect.bottom = (int) inset;
                    }
                }
            });
        }

        // Holds pixels despite its name: the screen width minus both side insets, e.g. 1080 px
        // wide with a 16 px inset gives 1048.
        int screenWidthDp = (int) (displayMetrics.widthPixels - (2 * inset));
        adapter = new TasksAdapter(getActivity(), subtasks, photoBox, videoBox, screenWidthDp, new TaskActionsListener() {
            @Override
            public void onTakePhoto(Task task) {
                // Only photo and video tasks act here; a photo task passes its first place, or
                // null when it has no places.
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

                if (task.type() == Task.Type.PHOTO_UPLOADING) {

                    // Collects the task's photos that are neither submitted nor in an upload that
                    // is still running, so the picker opens with them preselected; when the task
                    // has places, only photos tagged with the first place's id are kept.
                    ArrayList<String> paths = new ArrayList<>();
                    List<Photo> taskPhotos = photoBox.query().equal(Photo_.taskId, task.id).build().find();
                    for (Photo photo : taskPhotos) {
                        if (Boolean.TRUE.equals(photo.getIsSubmitted())) continue;
                        Upload upload = photo.getUpload().getTarget();
                        if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) continue;

                        if (task.places != null && task.places.size() > 0) {
                            if (task.places.get(0).id.equals(photo.getPlaceId()))
                                paths.add(photo.getImageUrl());
                        } else {
                            paths.add(photo.getImageUrl());
                        }
                    }

                    Bundle extras = new Bundle();
                    extras.putSerializable("taskId", task.id);
                    if (task.places != null && task.places.size() > 0) {
                        extras.putSerializable("placeId", task.places.get(0).id);
                    }

                    // Minimum and maximum are both imagesCount, so the picker needs exactly that
                    // many photos; taskId and placeId go in the extras handed to start.
                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(task.imagesCount)
                            .setMinPhotoCount(task.imagesCount)
                            .setPhotos(paths)
                            .setShowGif(false)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, extras);
                } else if (task.type() == Task.Type.VIDEO) {
                    // Same filtering as for photos but with no place check, and the picker shows
                    // videos and needs exactly one.
                    ArrayList<String> paths = new ArrayList<>();
                    List<Video> taskPhotos = videoBox.query().equal(Video_.taskId, task.id).build().find();
                    for (Video photo : taskPhotos) {
                        if (Boolean.TRUE.equals(photo.getIsSubmitted())) continue;
                        VideoUpload upload = photo.getUpload().getTarget();
                        if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS) continue;

                        paths.add(photo.getVideoUrl());
                    }

                    Bundle extras = new Bundle();
                    extras.putSerializable("taskId", task.id);

                    PhotoPicker.builder()
                            .setShowCamera(false)
                            .setPhotoCount(1)
                            .setMinPhotoCount(1)
                            .setPhotos(paths)
                            .setShowGif(false)
                            .setShowVideo(true)
                            .setPreviewEnabled(true)
                            .start(getActivity(), PhotoPicker.REQUEST_CODE, extras);
                }
            }

            @Override
            public void onFindLocation(Task task) {
                // Location precedence is the first place with a geometry, then task.place, then
                // task.location.
                // With none, no map opens. placeId is sent only from the first-place branch.
                Location location = null;
                Place place = null;
                if (task.places != null && task.places.size() > 0 && task.places.get(0).geometry != null) {
                    place = task.places.get(0);
                    location = place.geometry.location;
                } else if (task.place != null && task.place.geometry != null) {
                    location = task.place.geometry.location;
                } else if (task.location != null) {
                    location = task.location;
                }

                if (location == null) return;

                final Intent intent = new Intent(getActivity(), MapActivity.class);
                if (place != null) {
                    intent.putExtra("placeId", place.id);
                }
                intent.putExtra("taskId", task.id);
                intent.putExtra("latitude", location.latitude);
                intent.putExtra("longitude", location.longitude);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        // Positions past the end of subtasks are ignored, which covers taps that land after the
        // list has shrunk.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            if (position >= subtasks.size()) return;
            Task task = subtasks.get(position);
            if (task.type() == Task.Type.SURVEY) {
                // A survey opens only once at least one photo subtask of this parent has a
                // finishedCount above zero; otherwise a dialog explains why and nothing opens.
                if (!hasFinishedPhotoTasks()) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.survey_unavailable)
                            .content(R.string.please_complete_tasks_to_proceed)
                            .negativeText(R.string.ok)
                            .negativeColor(getResources().getColor(R.color.alert_action_button))
                            .show();
                    return;
                }

                final Intent intent = new Intent(getActivity(), SurveyActivity.class);
                intent.putExtra("taskId", task.id);
                startActivity(intent);
            } else if (task.type() == Task.Type.PLACES) {
                final Intent intent = new Intent(getActivity(), PlacesMapActivity.class);
                intent.putExtra("taskId", task.id);
                startActivity(intent);
            } else if (task.type() == Task.Type.PHOTO_UPLOADING) {
                final Intent intent = new Intent(getActivity(), PhotoTaskActivity.class);
                intent.putExtra("taskId", task.id);
                // The single-element taskIds list is sent alongside taskId for the photo screen.
                ArrayList<String> taskIds = new ArrayList<>();
                taskIds.add(task.id);
                intent.putExtra("taskIds", taskIds);
                startActivity(intent);
            } else if (task.type() == Task.Type.VIDEO) {
                final Intent intent = new Intent(getActivity(), VideoTaskActivity.class);
                intent.putExtra("taskId", task.id);
                ArrayList<String> taskIds = new ArrayList<>();
                taskIds.add(task.id);
                intent.putExtra("taskIds", taskIds);
                startActivity(intent);
            }
            // Runs after every branch that did not return, including a task type with no matching
            // screen; the blocked survey returns above and skips it.
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });
    }


    /**
     * Keeps only the subtasks for which isUserAvailable() is true and sorts them by ascending
     * priority, e.g. priorities 3, 1, 2 come out as 1, 2, 3. Each kept task needs a non-null
     * priority for compareTo. When the adapter exists, it gets the new list and redraws.
     */
    private void setSubtasks(List<Task> allSubtasks) {
        subtasks = new ArrayList<>();
        for (Task task : allSubtasks) {
            if (task.isUserAvailable()) {
                subtasks.add(task);
            }
        }
        Collections.sort(subtasks, (t1, t2) -> t1.priority.compareTo(t2.priority));
        if (adapter != null) {
            adapter.setTasks(subtasks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread because it updates the adapter; it rebuilds the list from the same
     * parent task object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        if (task == null) return;
        setSubtasks(task.subtasks());
    }

    /**
     * Redraws with the current list only; it does not rebuild subtasks.
     */
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every stored task by parentId rather than the subtasks list, so a photo subtask
     * filtered out by isUserAvailable still counts. this.task must be non-null, which holds for
     * its caller, since the click handler is only set up when the task was found.
     */
    public boolean hasFinishedPhotoTasks() {
        for (Task task : Storage.shared().allTasks()) {
            if (task.parentId != null && task.parentId.equals(this.task.id))
                if (task.type() == Task.Type.PHOTO_UPLOADING)
                    if (task.finishedCount > 0)
                        return true;
        }
        return false;
    }
}
