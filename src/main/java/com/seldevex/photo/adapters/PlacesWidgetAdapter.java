/*
 * Shows one card per place for a single task, with a sample-photo row, price and count from the
 * task, and buttons to take a photo, submit and find the place. Taps are passed to the
 * PlaceItemActionListener together with the task and the tapped place. On each bind, the Photo box
 * is queried to count photos for this task and place that are not submitted and not uploading, and
 * the submit button's badge shows that count. setPlaces and removePlace change the list without
 * notifying the RecyclerView.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.seldevex.photo.R;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.widgets.BadgeView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.objectbox.Box;

import java.util.Iterator;
import java.util.List;

import q.rorbin.badgeview.Badge;

public class PlacesWidgetAdapter extends RecyclerView.Adapter<PlacesWidgetAdapter.PlaceViewHolder> {
    private int itemWidth;
    private LatLng location;
    private Context context;
    private Task task;
    private List<Place> places;
    /**
     * Local photo store, read on every bind to compute the submit badge.
     */
    private final Box<Photo> box;
    /**
     * Called directly from the click handlers, so it must not be null.
     */
    private PlaceItemActionListener placeItemActionListener;

    /**
     * Every callback receives the adapter's one task along with the place of the card that was
     * tapped.
     */
    public interface PlaceItemActionListener {
        void onTakePhoto(Task task, Place place);
        void onSubmitTask(Task task, Place place);
        void onFindLocation(Task task, Place place);
        void onShowSamples(Task task, Place place);
    }

    /**
     * Keeps the caller's list itself; callers must notify the adapter after changing it.
     */
    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    /**
     * Removes only the first place with a matching id; a null placeId matches nothing, because the
     * comparison is made on place.id.
     */
    public void removePlace(String placeId) {
        for (Iterator<Place> iterator = places.iterator(); iterator.hasNext();) {
            Place place = iterator.next();
            if (place.id.equals(placeId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * parentWidth is the card width in pixels; zero or less leaves the layout's own width, though
     * the sample sizes below still use it.
     */
    public PlacesWidgetAdapter(Context context, Task task, List<Place> places, final Box<Photo> box, int parentWidth,
                               PlaceItemActionListener placeItemActionListener) {
        this.context = context;
        this.task = task;
        this.places = places;
        this.box = box;
        this.itemWidth = parentWidth;
        this.placeItemActionListener = placeItemActionListener;
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.place_item_view, parent, false);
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

        holder.titleView.setText(place.name);

        String locationDesc = context.getString(R.string.take_n_photos_of_something);
        // The arguments go in the order image count, unit, place name, which the string resource's
        // placeholders must follow.
        holder.locationView.setText(String.format(locationDesc, task.imagesCount, task.unit, place.name));

        if (place.samples != null && place.samples.size() > 0) {
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                    .getDisplayMetrics());
            // Uses the same five-per-row sizing as ParentPlacesWidgetAdapter: (itemWidth - 8 ×
            // margin) / 5.
            float itemSize = (itemWidth - 4 * margin - 4 * margin) / 5f;
            TaskPhotoSamplesAdapter adapter = new TaskPhotoSamplesAdapter(context, place.samples, (int)itemSize, (parent, itemPosition, view) -> {

                GenericDraweeHierarchyBuilder builder =
                        GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                                .setProgressBarImage(R.drawable.ic_photo_camera_white_48dp, ScalingUtils.ScaleType.CENTER);
                new ImageViewer.Builder(context, place.samples)
                        .setCustomDraweeHierarchyBuilder(builder)
                        .hideStatusBar(false)
                        .setStartPosition(itemPosition)
                        .show();
            });
            holder.samplesView.setAdapter(adapter);
            // Added only once per recycled RecyclerView, so the left offsets do not build up
            // across binds.
            if (holder.samplesView.getItemDecorationCount() == 0) {
                holder.samplesView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.top = 0;
                        outRect.right = 0;
                        outRect.bottom = 0;
                        if (parent.getChildLayoutPosition(view) != 0) {
                            // Divides the width left after five samples and six margins over the
                            // four gaps; the first sample gets no left offset.
                            outRect.left = (int)(itemWidth - (margin * 6f) - (itemSize * 5f)) / 4;
                        }
                    }
                });
            }

            holder.samplesContainerView.setVisibility(View.VISIBLE);
        } else {
            // Drops the previous place's samples from a recycled card.
            holder.samplesView.setAdapter(null);

            holder.samplesContainerView.setVisibility(View.GONE);
        }

        // Shows the task's unit price, e.g. price 0.5 and unit "photo" give "$0.50/photo".
        holder.priceView.setText(String.format("$%.2f/%s", task.price, task.unit));
        holder.minimumCount.setText(String.format("%d %s(s)", task.imagesCount, task.unit));

        holder.takePhoto.setOnClickListener(v -> {
            placeItemActionListener.onTakePhoto(task, place);
        });

        // The badge is created on a holder's first bind and reused on later binds, so only one
        // badge is bound to each submit button.
        if (holder.badgeView == null) {
            holder.badgeView = new BadgeView(context);
            holder.badge = holder.badgeView
                    .bindTarget(holder.submitTask)
                    .setShowShadow(false)
                    .setBadgeBackgroundColor(context.getResources().getColor(R.color.primary))
                    .setGravityOffset(-10, 3, true)
                    .setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        }

        int photosCount = 0;
        // Runs a query on every bind, returning every photo of the task; the place filter is
        // applied in the loop below.
        for(Photo p: box.query().equal(Photo_.taskId, task.id).build().find()) {
            // Submitted photos are not counted.
            if (Boolean.TRUE.equals(p.getIsSubmitted())) {
                continue;
            }
            Upload upload = p.getUpload().getTarget();
            // Photos whose upload is in progress are not counted either, so the badge only counts
            // photos still waiting to be submitted.
            if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) {
                continue;
            }
            if (p.getPlaceId().equals(place.id)) {
                photosCount++;
            }
        }
        if (photosCount > 0) {
            holder.badge.setBadgeNumber(photosCount);
        } else {
            // A recycled holder may still show an earlier count, so the badge is reset to zero and
            // hidden.
            holder.badge.setBadgeNumber(0);
            holder.badge.hide(false);
        }
        holder.submitTask.setOnClickListener(v -> {
            placeItemActionListener.onSubmitTask(task, place);
        });

        // Disables the button when the place has no coordinates, and a disabled button delivers no
        // clicks, so the listener below only runs for places that have a location.
        if (place.geometry.location != null) {
            holder.findLocation.setEnabled(true);
            holder.findLocation.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_task_location));
        } else {
            holder.findLocation.setEnabled(false);
            holder.findLocation.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_task_location_disabled));
        }

        holder.findLocation.setOnClickListener(v -> {
            placeItemActionListener.onFindLocation(task, place);
        });
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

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
