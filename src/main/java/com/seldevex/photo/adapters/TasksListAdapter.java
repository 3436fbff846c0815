/*
 * Shows a RecyclerView list with one header row giving the task count, followed by one row per
 * task the user can access, built on TasksAdapter. Each task row is a TaskItemView that holds a
 * MapView. The adapter keeps every such view it creates in itemViews, so the hosting screen can
 * forward its lifecycle calls (resume, pause, destroy, low memory, save state) to all of them
 * through the matching public methods. For PLACES tasks the row's map gets one marker per place
 * and the camera is fitted to them. A tap on that map opens PlacesMapActivity for the task, while
 * other tasks hide the map.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.seldevex.photo.BaseActivity;
import com.seldevex.photo.PlacesMapActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.interfaces.TaskActionsListener;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.views.TaskItemView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TasksListAdapter extends TasksAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Every TaskItemView made in onCreateViewHolder is added here and never removed, so forwarded
     * lifecycle calls also reach maps in recycled and off-screen rows.
     */
    private List<TaskItemView> itemViews;

    public TasksListAdapter(Context context, List<Task> tasks, Box<Photo> photoBox, Box<Video> videoBox, int width, TaskActionsListener listener) {
        super(context, tasks, photoBox, videoBox, width, listener);

        //exclude all the tasks that are not available to the user
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            if (!task.isUserAvailable()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop; this shrinks the list the caller passed in, not a copy.
                iterator.remove();
            }
        }

        itemViews = new ArrayList<>();
    }

    /**
     * Each of these methods forwards one host lifecycle event to every map view created so far;
     * the host calls them from its matching callbacks so the MapViews follow the screen's state.
     */
    public void onResume() {
        for (TaskItemView view : itemViews) {
            view.mapViewOnResume();
        }
    }

    public void onPause() {
        for (TaskItemView view : itemViews) {
            view.mapViewOnPause();
        }
    }

    public void onDestroy() {
        for (TaskItemView view : itemViews) {
            view.mapViewOnDestroy();
        }
    }

    public void onLowMemory() {
        for (TaskItemView view : itemViews) {
            view.mapViewOnLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Every map view writes its state into the same outState bundle.
        for (TaskItemView view : itemViews) {
            view.mapViewOnSaveInstanceState(outState);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_HEADER builds a task row.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_header, parent, false);
            return new HeaderViewHolder(v);
        }

        TaskItemView itemView = new TaskItemView(context);
        // The map view is created at once with no saved state, so the resume and pause calls
        // forwarded later through itemViews act on a created map.
        itemView.mapViewOnCreate(null);

        itemViews.add(itemView);

        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // the header occupies the first position
            position--;
            // The decremented index is what the base class and getTasks() use; with 3 tasks,
            // getItemCount is 4 and adapter positions 1 to 3 bind task indexes 0 to 2.
            super.onBindViewHolder(holder, position);

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final Task task = getTasks().get(position);
            if (task.type() == Task.Type.PLACES) {
                // The map is resumed before it is shown and loaded so it renders in this row.
                itemViewHolder.mapViewListItemViewOnResume();
                itemViewHolder.mapView.setVisibility(View.VISIBLE);
                itemViewHolder.samplesContainerView.setVisibility(View.GONE);
                itemViewHolder.mapView.getMapAsync(googleMap -> {
                    if (googleMap == null) return;
                    // A recycled row may still show markers from the task it was last bound to, so
                    // the map is cleared before this task's places are drawn.
                    googleMap.clear();

                    final LatLngBounds bounds;
                    // With no places, no markers or bounds are set and the camera is left where it
                    // was.
                    if (task.places != null && task.places.size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // One IconGenerator serves all markers of this task; its background is set
                        // again for each place and makeIcon renders a fresh bitmap each time.
                        IconGenerator iconFactory = new IconGenerator(context);

                        for (Place place : task.places) {
                            LatLng latlng = new LatLng(
                                    place.geometry.location.latitude,
                                    place.geometry.location.longitude);
                            MarkerOptions markerOptions = new MarkerOptions().position(latlng);
                            iconFactory.setBackground(
                                    new IconicsDrawable(context, GoogleMaterial.Icon.gmd_place)
                                            .color(ContextCompat.getColor(context, R.color.primary))
                                            .sizeDp(16)
                                            .contourColor(Color.parseColor("#AA000000"))
                                            .contourWidthPx(1));
                            Bitmap bitmap = iconFactory.makeIcon();
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            Marker marker = googleMap.addMarker(markerOptions);
                            // Each marker position widens the bounds, so the built box covers
                            // every place.
                            builder.include(marker.getPosition());
                        }

                        bounds = builder.build();
                        // The camera is fitted to the markers now if the map has a size yet, and
                        // again once the map finishes loading, so the final view holds every place
                        // with no padding.
                        if (itemViewHolder.mapView.getWidth() > 0)
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                        googleMap.setOnMapLoadedCallback(() -> googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0)));
                    }

                    // A tap opens the full places map only when the task has places; the context
                    // must be a BaseActivity or the cast fails.
                    googleMap.setOnMapClickListener(latLng -> {
                        if (task.places != null && task.places.size() > 0) {
                            BaseActivity activity = (BaseActivity) context;
                            Intent intent = new Intent(activity, PlacesMapActivity.class);
                            // The target activity gets the task by its id under the "taskId" key.
                            intent.putExtra("taskId", task.id);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    });
                });
            } else {
                // Non-PLACES rows hide the map, which a recycled PLACES row may have left visible.
                itemViewHolder.mapView.setVisibility(View.GONE);
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header shows the size of getTasks(), which is one less than getItemCount.
            headerViewHolder.tasksCountView.setText(String.valueOf(getTasks().size()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        return position > getTasks().size();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header at position 0.
        return getTasks().size() + 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tasksCountView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            tasksCountView = itemView.findViewById(R.id.tasks_count);
        }
    }

    /**
     * Holder for a task row that keeps the TaskItemView and its MapView so binding can show, hide
     * and load the map. Its wrapper methods forward lifecycle calls to this row's view only, and
     * each skips the call when the view is null.
     */
    static class ItemViewHolder extends TasksAdapter.TaskViewHolder {

        TaskItemView itemView;
        MapView mapView;

        ItemViewHolder(TaskItemView itemView) {
            super(itemView);
            this.itemView = itemView;

            mapView = itemView.findViewById(R.id.map_view);
        }

        public void mapViewListItemViewOnCreate(Bundle savedInstanceState) {
            if (itemView != null) {
                itemView.mapViewOnCreate(savedInstanceState);
            }
        }

        public void mapViewListItemViewOnResume() {
            if (itemView != null) {
                itemView.mapViewOnResume();
            }
        }

        public void mapViewListItemViewOnPause() {
            if (itemView != null) {
                itemView.mapViewOnPause();
            }
        }

        public void mapViewListItemViewOnDestroy() {
            if (itemView != null) {
                // Exceptions thrown while destroying the map are printed and swallowed, so
                // teardown goes on.
                try {
                    itemView.mapViewOnDestroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void mapViewListItemViewOnLowMemory() {
            if (itemView != null) {
                itemView.mapViewOnLowMemory();
            }
        }

        public void mapViewListItemViewOnSaveInstanceState(Bundle outState) {
            if (itemView != null) {
                itemView.mapViewOnSaveInstanceState(outState);
            }
        }
    }
}
