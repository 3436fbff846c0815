/*
 * Shows a task's places as a horizontally snapping row of full-width cards, with the task title
 * above and an "n/total" counter. onCreate loads the task named by the "taskId" argument and
 * copies its available places. onActivityCreated builds the list, its adapter and the card action
 * handlers, which open the camera, the photo picker, the map or the sample viewer. The field
 * position is the shared selection: the scroll listener and setSelected write it, while
 * getSelected, onHiddenChanged, removePlace and the counter read it. setListener must be called
 * before the user scrolls to another card, because the scroll listener calls the listener
 * directly.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.seldevex.photo.BaseActivity;
import com.seldevex.photo.MapActivity;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.R;
import com.seldevex.photo.adapters.PlacesWidgetAdapter;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.network.beans.Location;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

public class PlacesWidgetFragment extends Fragment {

    public interface PlacesWidgetFragmentListener {
        void onPlaceSelected(Place place);
    }

    /**
     * Receives onPlaceSelected only when a scroll settles on a different card; setSelected changes
     * the card without calling it.
     */
    PlacesWidgetFragmentListener listener;
    /**
     * The list held here is the same one handed to the adapter, so removePlace edits it before
     * telling the adapter to drop the same id.
     */
    List<Place> places;
    PlacesWidgetAdapter adapter;
    Task task;
    BoxStore storage;
    Box<Photo> box;
    RecyclerView recyclerView;
    /**
     * Index into places of the card counted as selected; it starts at 0, so the counter first
     * reads "1/total".
     */
    int position = 0;
    TextView titleView;
    TextView counterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments with a "taskId" string; the task and its places are loaded here so
        // that onResume can show the title and count.
        String taskId = this.getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);
        places = new ArrayList<Place>(task.availablePlaces());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_places_widget, container, false);
        titleView = view.findViewById(R.id.title);
        counterView = view.findViewById(R.id.counter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        titleView.setText(task.title);
        // The counter is one-based: position 2 with five places reads "3/5".
        counterView.setText(String.format("%d/%d", position + 1, places.size()));
        refreshData();
    }

    public void setListener(PlacesWidgetFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // box must exist before the adapter is built, since the adapter and onSubmitTask both read
        // photos from it.
        storage = ((SeldevexApplication) getActivity().getApplication()).getBoxStore();
        box = storage.boxFor(Photo.class);

        String taskId = this.getArguments().getString("taskId");
        // Looks the task up again under the same id; if it is missing, the method stops before any
        // adapter, scroll handling or snapping is set up.
        Task task = Storage.shared().getTask(taskId);
        if (task == null) {
            return;
        }
        // Setup RecycleView
        recyclerView = getView().findViewById(R.id.places);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // Eight density-independent pixels in screen pixels; at density 2.0 this is 16.
        final float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the ends of the row get padding: the first card a left inset, the last card
                // a right inset, and every card between them none, so cards sit edge to edge. With
                // one card, position 0 matches the first branch, so it gets only the left inset.
                outRect.top = 0;
                outRect.right = 0;
                outRect.bottom = 0;
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.left = (int) inset;
                } else if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.left = 0;
                    outRect.right = (int) inset;
                }
            }
        });

        // Each card spans the screen less both end insets: on a 1080-pixel-wide screen at density
        // 2.0 that is 1080 - 2 * 16 = 1048 pixels.
        int itemWidth = (int) (metrics.widthPixels - (inset * 2));
        adapter = new PlacesWidgetAdapter(this.getActivity(), task, places, box, itemWidth, new PlacesWidgetAdapter.PlaceItemActionListener() {
            @Override
            public void onTakePhoto(Task task, Place place) {
                // Photo-uploading and places tasks open the camera for this place; video tasks
                // open video capture for the task alone; any other type does nothing.
                if (task.type() == Task.Type.PHOTO_UPLOADING || task.type() == Task.Type.PLACES) {
                    ((BaseActivity) PlacesWidgetFragment.this.getActivity()).takePhoto(task, place);
                } else if (task.type() == Task.Type.VIDEO) {
                    ((BaseActivity) PlacesWidgetFragment.this.getActivity()).takeVideo(task);
                }
            }

            @Override
            public void onSubmitTask(Task task, Place place) {
                // Collects the image URLs to show as already picked: photos of this task that are
                // not yet submitted, whose upload is absent or not in progress, and that belong to
                // this place.
                ArrayList<String> photos = new ArrayList<>();
                for (Photo photo : PlacesWidgetFragment.this.box.query().equal(Photo_.taskId, task.id).build().find()) {
                    if (Boolean.TRUE.equals(photo.getIsSubmitted())) {
                        // If Upload succeeded, skip it
                        continue;
                    }

                    Upload upload = photo.getUpload().getTarget();
                    if (upload == null || upload.getStatus() != Upload.Status.IN_PROGRESS) {
                        // Only photos of this place
                        if (place.id.equals(photo.getPlaceId())) {
                            photos.add(photo.getImageUrl());
                        }
                    }
                }
                Bundle args = new Bundle();
                args.putSerializable("taskId", task.id);
                args.putSerializable("placeId", place.id);
                // Maximum and minimum are both imagesCount, so exactly that many photos must be
                // picked. The ids travel in args alongside the picker's request code.
                PhotoPicker.builder()
                        .setShowCamera(false)
                        .setPhotoCount(task.imagesCount)
                        .setMinPhotoCount(task.imagesCount)
                        .setPhotos(photos)
                        .setShowGif(false)
                        .setPreviewEnabled(true)
                        .start(PlacesWidgetFragment.this.getActivity(), PhotoPicker.REQUEST_CODE, args);
            }

            @Override
            public void onFindLocation(Task task, Place place) {
                // Without coordinates there is nothing to show on the map, so the tap is ignored;
                // place.geometry itself must be present.
                Location loc = place.geometry.location;
                if (loc == null) {
                    return;
                }

                Intent mapIntent = new Intent(PlacesWidgetFragment.this.getActivity(), MapActivity.class);
                mapIntent.putExtra("taskId", task.id);
                mapIntent.putExtra("placeId", place.id);
                mapIntent.putExtra("latitude", loc.latitude);
                mapIntent.putExtra("longitude", loc.longitude);
                PlacesWidgetFragment.this.startActivity(mapIntent);
            }

            @Override
            public void onShowSamples(Task task, Place place) {
                // Show the samples in the image viewer
                GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(PlacesWidgetFragment.this.getResources());
                hierarchyBuilder.setProgressBarImage(R.drawable.ic_photo_camera_white_48dp, ScalingUtils.ScaleType.CENTER);

                // Opens the task's samples at the first image, showing a centred camera icon while
                // each one loads.
                new ImageViewer.Builder(PlacesWidgetFragment.this.getActivity(), task.samples())
                        .setCustomDraweeHierarchyBuilder(hierarchyBuilder)
                        .hideStatusBar(false)
                        .setStartPosition(0)
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling has stopped and the snap helper has settled a card, so
                // positions passed during a fling are not reported.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Prefers the first fully visible card; if none is fully visible it falls back
                    // to the first partly visible one, and with neither the selection is left
                    // unchanged.
                    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        pos = layoutManager.findFirstVisibleItemPosition();
                    }

                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // Only a real change updates position, notifies the listener and rewrites the
                    // counter; settling back on the same card does nothing.
                    if (pos != position) {
                        position = pos;
                        Place place = PlacesWidgetFragment.this.places.get(pos);
                        PlacesWidgetFragment.this.listener.onPlaceSelected(place);
                        TextView counterView = getView().findViewById(R.id.counter);
                        counterView.setText(String.format("%d/%d", pos + 1, PlacesWidgetFragment.this.places.size()));
                    }
                }
            }
        });
        // Add snap helper
        SnapHelper snapHelper = new LinearSnapHelper();
        // Makes the row come to rest with one card centred instead of between two.
        snapHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the scroll back to position waits for the next layout
        // pass. The listener then removes itself, so it runs just once and later layouts do not
        // pull the row back.
        if (!hidden) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getLayoutManager().scrollToPosition(position);
                    recyclerView.smoothScrollBy(1, 0); // Small enough to not see it
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            });

            TextView counterView = getView().findViewById(R.id.counter);
            counterView.setText(String.format("%d/%d", position + 1, PlacesWidgetFragment.this.places.size()));
        }
    }

    /**
     * Returns the card at position; with an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public Place getSelected() {
        return places.get(position);
    }

    public void setSelected(Place place) {
        // Linear search by id: pos ends at the match, or at places.size() when none matches. For
        // places [a, b, c], b gives 1 and an unknown id gives 3, which the check below ignores.
        int pos = 0;
        for (Place current : places) {
            if (current.id.equals(place.id)) {
                break;
            }
            pos++;
        }

        // Skips both a move to the current card and an id that was not found; the listener is not
        // called from here.
        if (position != pos && pos != places.size()) {
            position = pos;
            recyclerView.getLayoutManager().scrollToPosition(position);
            recyclerView.smoothScrollBy(1, 0); // Small enough to not see it

            TextView counterView = getView().findViewById(R.id.counter);
            counterView.setText(String.format("%d/%d", pos + 1, PlacesWidgetFragment.this.places.size()));
        }
    }

    /**
     * Rebinds every card from the current list without changing it, and does nothing before the
     * adapter exists.
     */
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void reloadData() {
        // Unlike onCreate, which wraps the task's places in a new ArrayList, this stores the
        // returned list as is and hands it to the adapter; position is left unchanged.
        this.places = task.availablePlaces();
        if (adapter != null) {
            adapter.setPlaces(this.places);
            adapter.notifyDataSetChanged();
        }
    }

    public void removePlace(String taskId, String placeId) {
        // Removes every place with that id, not only the first.
        Iterator<Place> iterator = this.places.iterator();
        while (iterator.hasNext()) {
            Place place = iterator.next();
            if (placeId.equals(place.id)) {
                iterator.remove();
            }
        }

        if (adapter != null) {
            adapter.removePlace(placeId);
            adapter.notifyDataSetChanged();
        }
        // The selection stays on a card that is still there, and the counter follows.
        if (position >= places.size()) position = Math.max(places.size() - 1, 0);
        // With three places and position 2, removing one leaves two, so position becomes 1 and the
        // counter reads "2/2"; emptying the list sets position to 0.
        counterView.setText(String.format("%d/%d", position + 1, places.size()));
    }
}
