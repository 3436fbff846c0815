/*
 * Groups photos into sections by the calendar day of their creation timestamp and serves them to a
 * sectioned RecyclerView grid, with a date header above each section and a loading footer.
 * addItems keeps two maps in step: mSections maps a formatted day string to its photo list, and
 * indices maps a section number to that same string. Sections are numbered in the order each day
 * first appears. Section counts, item lookup and header binding all go through indices to reach
 * mSections, so the two maps must change together, as clear() and addItems() do. Item clicks are
 * passed, as section and position, to the hosting activity.
 */
package com.pelneto.zgallery.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.seldevex.photo.adapters.UltimateRecyclerViewAdapter;
import com.seldevex.photo.network.beans.Photo;
import com.seldevex.photo.views.RefreshListAdapter;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pelneto.zgallery.adapters.listeners.GridClickListener;

import io.seldevex.tasks.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * @file            GridImagesAdapter.java
 *
 * @brief           This class is the adapter for grid photos using RecyclerView
 *                  with sections per each date, each section contains the photos grid
 *
 */
public class GridImagesAdapter extends RefreshListAdapter<Photo> {

    // ---------------------------------------------------------------------------------------------------------------------------------- //
    // List Section

    private HashMap<String, List<Photo>> mSections = new HashMap<>();

    // Map index to dates
    private Map<Integer, String> indices;

    // Click listener
    private GridClickListener clickListener;

    /**
     * Clear adapter data
     */
    @Override
    public void clear() {
        // Both maps are replaced, so mSections.size() is 0 again and section numbering restarts at
        // 0 on the next addItems.
        mSections = new HashMap<>();
        indices = new HashMap<>();
        super.clear();
    }

    @Override
    public void clear(List<?> list) {
                // Only the given list is emptied; mSections and indices keep their entries, so
                // getSectionCount and getItemCount report the same sections after the refresh.
                list.clear();

        notifyDataSetChanged();
    }

    @Override
    public void   addItems(List<Photo> photos) {

            // A null batch adds no sections but still reaches super.addItems and the refresh
            // below.
            if (photos != null) {
                // Group images per date
                int indx = mSections.size();
                // New days are numbered from the current section count, so a later batch appends
                // sections after the existing ones: with 2 days already held, the first new day
                // becomes section 2. The 'Z' is matched as a literal letter, so the timestamp is
                // read in the default time zone, and outdf formats in that same zone; the day
                // shown is the date part of the string.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                // Fixed to Locale.US so day and month names are English whatever the device
                // language; "2020-03-05T10:00:00.000Z" becomes "Thursday, March 05 2020", which is
                // both the map key and the header text.
                SimpleDateFormat outdf = new SimpleDateFormat("EEEE, MMMM dd yyyy", Locale.US);

                for (Photo apiPhoto : photos) {

                    Date date;
                    try {
                        date = df.parse(apiPhoto.createdAt);
                    } catch (ParseException e) {
                        // A photo whose createdAt does not parse is left out of every section,
                        // though it is still passed to super.addItems below.
                        continue;
                    }

                    String dateString = outdf.format(date);
                    List<Photo> section = mSections.get(dateString);

                    // For the first photo of a day not yet held, the day is registered under the
                    // next section number and given a new list, so indices and mSections gain the
                    // entry together. Photos of a day already held join its list in arrival order,
                    // even if that day came from an earlier batch.
                    if (section == null) {
                        indices.put(indx, dateString);
                        section = new ArrayList<>();
                        mSections.put(dateString, section);
                        indx++;
                    }
                    section.add(apiPhoto);
                }
            }
        // The whole batch, including photos skipped above, also goes to the parent's own list.
        super.addItems(photos);

        notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public int     getItemCount(int section) {

        // An unknown section number gives a null key, which is not a key in mSections, so the
        // count is 0.
        String key = indices.get(section);
        if (mSections.containsKey(key))
            return mSections.get(key).size();
        else
            return 0;
    }

    @Override
    public UltimateRecyclerViewAdapter.ItemViewHolder onCreateCustomViewHolder(ViewGroup parent) {

        return new UltimateRecyclerViewAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image,null));
    }

    @Override
    public UltimateRecyclerViewAdapter.HeaderViewHolder onCreateCustomHeaderViewHolder(ViewGroup parent) {

        final LinearLayout headerView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_section_header,null);
        // By the first pre-draw the view has been attached and given layout params by the layout
        // manager. Under a StaggeredGridLayoutManager it is then set to span all columns and the
        // manager is told to recompute spans, so the date header sits on its own row above the
        // section's photos. Under any other layout manager the params are left as they are.
        headerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Set the span size for header view as full span
                        ViewGroup.LayoutParams params = headerView.getLayoutParams();
                        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                            StaggeredGridLayoutManager.LayoutParams layoutParams =
                                    (StaggeredGridLayoutManager.LayoutParams) params;
                            layoutParams.setFullSpan(true);
                            headerView.setLayoutParams(layoutParams);
                            ((StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager())
                                    .invalidateSpanAssignments();
                        }

                        // Stop observing the tree
                        headerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Returning true lets this frame draw; the listener has already removed
                        // itself, so the span change is made once per header view.
                        return true;
                    }
                });

        // Hide the selection checkbox in section headers
        View checkbox = headerView.findViewById(com.facebook.R.id.checkbox);
        checkbox.setVisibility(View.GONE);

        return new UltimateRecyclerViewAdapter.HeaderViewHolder(headerView);
    }

    @Override
    public UltimateRecyclerViewAdapter.FooterViewHolder onCreateCustomFooterViewHolder(ViewGroup parent) {

        // Same one-time full-span setup as the header, so the loading view stretches across every
        // column.
        final View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_loading_view , null );
        footerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Set the span size for footer view as full span
                        ViewGroup.LayoutParams params = footerView.getLayoutParams();
                        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                            StaggeredGridLayoutManager.LayoutParams layoutParams =
                                    (StaggeredGridLayoutManager.LayoutParams) params;
                            layoutParams.setFullSpan(true);
                            footerView.setLayoutParams(layoutParams);
                            ((StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager())
                                    .invalidateSpanAssignments();
                        }

                        // Stop observing the tree
                        footerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        return true;
                    }
                });

        return new UltimateRecyclerViewAdapter.FooterViewHolder(footerView);
    }

    /**
     * Binds a photo thumbnail and its click listener
     */
    @Override
    public void    onBindCustomItemViewHolder  (UltimateRecyclerViewAdapter.ItemViewHolder holder, int section, int relativePosition, int absolutePosition) {

        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.imageView);

        Photo photo = getItem(section,relativePosition);
        // The preview thumbnail is used when present, with thumbUrl as the fallback when it is
        // null.
        String imageUrl = (photo.previewThumbUrl != null)?photo.previewThumbUrl:photo.thumbUrl;

        // A black 50 dp camera icon is given to Glide as the placeholder for the thumbnail load.
        IconicsDrawable camera = new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_photo_camera)
                .color(Color.BLACK)
                .sizeDp(50)
                .contourColor(Color.TRANSPARENT)
                .contourWidthDp(50);

        Glide.with(mActivity).load(imageUrl).placeholder(camera).into(imageView);
        // The click reports the section and relative position captured at this bind, which getItem
        // turns back into the photo; the listener is the activity cast in the constructor.
        holder.itemView.setOnClickListener(view -> clickListener.onClick(section,relativePosition));
    }

    public Photo getItem(int    section, int relativePosition) {
        // Each check returns null instead of throwing: a section past the count, a section number
        // absent from indices, or a position past the end of that day's list.
        if (section >= mSections.size() ) return null;

        String key = indices.get(section);

        if (!mSections.containsKey(key)) return null;

        if (relativePosition >= mSections.get(key).size()) return null;
         return mSections.get(key).get(relativePosition);
    }

    @Override
    public void    onBindCustomHeaderHolder    (UltimateRecyclerViewAdapter.HeaderViewHolder holder, int section) {

        // The header shows the photo count from getItemCount and the day string that keys the
        // section.
        TextView countText   = (TextView) holder.getView().findViewById(R.id.count);
        TextView dateText    = (TextView) holder.getView().findViewById(R.id.date);

        // Display the number of items per section
        countText.setText(String.format("%d", getItemCount(section)));

        // Display the key as section info
        dateText.setText( indices.get(section));
    }

    @Override
    public void    onBindCustomFooterHolder(UltimateRecyclerViewAdapter.FooterViewHolder holder, int section) {
            // The footer is made visible for every section it is bound to.
            holder.getView().setVisibility(View.VISIBLE);
            if (section ==  mSections.size()-1) getCustomLoadMoreView();

    }

    private Activity mActivity;
    public GridImagesAdapter(Activity activity, ArrayList<Photo> options)
    {
        this.mActivity  =   activity;
        // The activity must implement GridClickListener, or this cast throws ClassCastException.
        this.clickListener =  (GridClickListener) activity;
        // Both maps are created before addItems, which reads mSections.size() and writes to
        // indices; indices has no field initializer.
        mSections   = new HashMap<>();
        indices     = new HashMap<>();
        addItems(options);

    }
}
