/*
 * Shows a list of image URLs, passed in the arguments under "images", as a three-column grid of
 * thumbnails loaded with Picasso. Tapping a thumbnail opens a full-screen Fresco-based viewer at
 * that image. The list is read in onCreate, so the arguments must be set before the fragment is
 * created. The grid adapter and the viewer share the same list. An item decoration spaces the
 * cells with 4dp gaps.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.seldevex.photo.R;
import com.seldevex.photo.utils.ItemClickSupport;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.List;

public class CapturesFragment extends Fragment {

    List<String> images;

    public CapturesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast. getArguments() must be non-null and must hold a serializable
        // List<String> under "images", or this line throws.
        images = (List<String>) getArguments().getSerializable("images");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_captures, container, false);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.captures);
        // The column count of 3 must match the "% 3" test in the item decoration below, or the
        // first-column spacing goes wrong.
        list.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        list.setAdapter(new SamplesAdapter(getActivity(), images, new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // While a full image loads, the viewer shows a centered camera icon as its
                // progress placeholder.
                GenericDraweeHierarchyBuilder builder =
                        GenericDraweeHierarchyBuilder.newInstance(getResources())
                                .setProgressBarImage(R.drawable.ic_photo_camera_white_48dp, ScalingUtils.ScaleType.CENTER);

                // The viewer gets the same URL list and opens at the tapped position.
                // hideStatusBar(false) keeps the status bar visible.
                new ImageViewer.Builder<>(getActivity(), images)
                        .setCustomDraweeHierarchyBuilder(builder)
                        .hideStatusBar(false)
                        .setStartPosition(position)
                        .show();
            }
        }));
        final int top = 0;
        final int right = 0;
        // Converts 4dp to pixels for the current screen density. At density 3.0 this gives 12px;
        // at 2.0 it gives 8px.
        final int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // There is no top or right offset. The bottom inset alone separates the rows.
                outRect.top = top;
                outRect.right = right;
                outRect.bottom = inset;

                // Positions 0, 3 and 6 get no left offset, while positions 1, 2, 4 and 5 get the
                // inset. Gaps therefore appear only between columns, never at the grid's left
                // edge.
                if (parent.getChildLayoutPosition(view) % 3 == 0) { // first column
                    outRect.left = 0;
                } else {
                    outRect.left = inset;
                }
            }
        });

        return rootView;
    }


    /**
     * Binds each URL to an image view and forwards taps to the listener it was given. The
     * ItemClickSupport listener is used here as a plain callback.
     */
    class SamplesAdapter extends RecyclerView.Adapter<SamplesAdapter.SampleViewHolder> {

        private Context context;
        private List<String> samples;
        private ItemClickSupport.OnItemClickListener itemSelectedListener;

        public SamplesAdapter(Context context, List<String> samples, ItemClickSupport.OnItemClickListener itemSelectedListener) {
            this.context = context;
            this.samples = samples;
            this.itemSelectedListener = itemSelectedListener;
        }


        @NonNull
        @Override
        public SampleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new SampleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.big_sample_item_view, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SampleViewHolder holder, int position) {

            // A new listener is set on every bind and captures the position at bind time. It
            // passes null as the RecyclerView, so the listener must not use that argument; the one
            // above doesn't.
            holder.sampleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemSelectedListener.onItemClicked(null, position, holder.sampleView);
                }
            });

            // Picasso loads the URL string at this position straight into the cell's image view.
            Picasso.with(context).load(samples.get(position))
                    .into(holder.sampleView);
        }

        @Override
        public int getItemCount() {
            return samples.size();
        }

        class SampleViewHolder extends RecyclerView.ViewHolder {

            ImageView sampleView;

            SampleViewHolder(@NonNull View itemView) {
                super(itemView);
                sampleView = (ImageView) itemView.findViewById(R.id.sample);
            }
        }
    }


}
