/*
 * Shows one card per distinct place for the subtasks of a parent task, with each card's place
 * name, address, up to five sample photos, summed price and task count. setTasks groups the tasks
 * by place id into the places list and the tasks map; onBindViewHolder reads both by position. A
 * nested TaskPhotoSamplesAdapter draws the sample row, and tapping a sample opens a full-screen
 * viewer at that photo. removePlace and setTasks change the data without notifying the
 * RecyclerView, so callers must notify it themselves.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.widgets.BadgeView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import q.rorbin.badgeview.Badge;

public class ParentPlacesWidgetAdapter extends RecyclerView.Adapter<ParentPlacesWidgetAdapter.PlaceViewHolder> {
    private int itemWidth;
    private Context context;
    private List<Place> places;
    /**
     * Keyed by place id, each value holding that place's tasks in input order; every place in
     * places has an entry here, which onBindViewHolder relies on.
     */
    private Map<String, List<Task>> tasks;

    /**
     * Groups the subtasks of the given task at once, so the adapter is ready before it is
     * attached; parentWidth is the card width in pixels, and zero or less keeps the layout's own
     * width.
     */
    public ParentPlacesWidgetAdapter(Context context, Task task, int parentWidth) {
        this.context = context;
        setTasks(task.subtasks());
        this.itemWidth = parentWidth;
    }

    /**
     * Rebuilds both collections from scratch, so places and the map always agree after this
     * returns; an empty list gives no cards.
     */
    public void setTasks(List<Task> taskItems) {
        tasks = new HashMap<>();
        places = new ArrayList<>();

        for (Task taskItem: taskItems) {
            // A missing entry marks the first task seen for this place, so its Place object
            // becomes the card's place; later tasks with the same id are only appended to the
            // list.
            List<Task> subTasks = tasks.get(taskItem.place.id);
            if (subTasks == null) {
                places.add(taskItem.place);
                subTasks = new ArrayList<>();
            }
            subTasks.add(taskItem);
            tasks.put(taskItem.place.id, subTasks);
        }
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.parent_place_item_view, parent, false);
        // Forces every card to the given width so the sample-row maths below matches the real card
        // size.
        if (itemWidth > 0) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = itemWidth;
            v.setLayoutParams(params);
        }
        PlaceViewHolder vh = new PlaceViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        Place place = places.get(position);
        // Never null here, because setTasks adds a place and its map entry together.
        List<Task> placeTasks = tasks.get(place.id);

        holder.titleView.setText(place.name);
        holder.locationView.setText(place.address);

        if (place.samples != null && place.samples.size() > 0) {
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                    .getDisplayMetrics());
            // Fits five samples in a row after margins, e.g. itemWidth 1000 px and margin 8 px (4
            // dp at density 2): (1000 - 32 - 32) / 5 = 187.2 px per sample.
            float itemSize = (itemWidth - 4 * margin - 4 * margin) / 5f;
            TaskPhotoSamplesAdapter adapter = new TaskPhotoSamplesAdapter(context, place.samples, (int)itemSize, (parent, itemPosition, view) -> {
                IconicsDrawable photo = new IconicsDrawable(context, GoogleMaterial.Icon.gmd_photo_camera)
                        .color(Color.WHITE)
                        .sizeDp(48)
                        .paddingDp(8);
                GenericDraweeHierarchyBuilder builder =
                        GenericDraweeHierarchyBuilder.newInstance(context.getResources()).setProgressBarImage(photo);
                new ImageViewer.Builder(context, place.samples)
                        .setCustomDraweeHierarchyBuilder(builder)
                        .hideStatusBar(false)
                        .setStartPosition(itemPosition)
                        .show();
            });
            holder.samplesView.setAdapter(adapter);
            // Holders are recycled, so the decoration is added only on the first bind; adding it
            // each time would stack the offsets.
            if (holder.samplesView.getItemDecorationCount() == 0) {
                holder.samplesView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.top = 0;
                        outRect.right = 0;
                        outRect.bottom = 0;
                        if (parent.getChildLayoutPosition(view) != 0) {
                            // Spreads the leftover width over the four gaps between five samples;
                            // with the numbers above, (int)(1000 - 48 - 936) / 4 = 16 / 4 = 4 px.
                            // The cast applies before the integer division.
                            outRect.left = (int)(itemWidth - (margin * 6f) - (itemSize * 5f)) / 4;
                        }
                    }
                });
            }
            holder.samplesContainerView.setVisibility(View.VISIBLE);
        } else {
            // Clears the adapter so a recycled card does not keep the samples of the place it
            // showed before.
            holder.samplesView.setAdapter(null);
            holder.samplesContainerView.setVisibility(View.GONE);
        }

        // Adds the prices of all tasks at this place, e.g. 1.50 and 2.25 give "from $3.75".
        double price = 0.0;
        for (Task placeTask: placeTasks) {
            price = price + placeTask.price;
        }
        holder.priceView.setText(String.format("from $%.2f", price));

        holder.minimumCount.setText(String.format("%d task(s)", placeTasks.size()));
    }

    @Override
    public int getItemCount() {
        // One card per distinct place; removePlace shrinks this list.
        return places.size();
    }

    public Place getPlace(int position) {
        return places.get(position);
    }

    /**
     * Returns the live list, so changes made through it are seen by the adapter.
     */
    public List<Place> getPlaces() {
        return places;
    }

    /**
     * Removes only the first place with this id and leaves its tasks in the map, so
     * getTasks(placeId) still returns them.
     */
    public void removePlace(String placeId) {
        for (Iterator<Place> iterator = places.iterator(); iterator.hasNext();) {
            Place place = iterator.next();
            if (placeId.equals(place.id)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, List<Task>> getTasks() {
        return tasks;
    }

    public List<Task> getTasks(String placeId) {
        return tasks.get(placeId);
    }

    /**
     * Looks up the card's child views once, so each bind only fills them in.
     */
    static class PlaceViewHolder extends RecyclerView.ViewHolder {
        View actionBar;
        View selectedIndicator;
        View samplesContainerView;
        ImageButton takePhoto;
        ImageButton submitTask;
        ImageButton findLocation;
        Badge badge;
        BadgeView badgeView;
        TextView titleView;
        TextView locationView;
        TextView priceView;
        TextView minimumCount;
        RecyclerView samplesView;

        PlaceViewHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.title);
            locationView = v.findViewById(R.id.location);
            selectedIndicator = v.findViewById(R.id.selected);
            priceView = v.findViewById(R.id.price);
            minimumCount = v.findViewById(R.id.min_count_value);
            samplesView = v.findViewById(R.id.samples);
            samplesContainerView = v.findViewById(R.id.samples_container);
            actionBar = v.findViewById(R.id.action_view);
            takePhoto = v.findViewById(R.id.take_photo);
            submitTask = v.findViewById(R.id.submit_task);
            findLocation = v.findViewById(R.id.find_location);
        }
    }
}
