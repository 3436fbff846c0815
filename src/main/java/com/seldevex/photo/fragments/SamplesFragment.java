/*
 * Shows sample images as a three-column grid of square thumbnails and opens the full images in a
 * swipeable viewer at the tapped one. The "samples" and "thumbnails" lists come from the arguments
 * in onCreate. The grid is sized by thumbnails, and the tapped index is used directly as the start
 * position in samples, so both lists need the same order and samples needs at least as many
 * entries.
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

public class SamplesFragment extends Fragment {

    List<String> samples;
    List<String> thumbnails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument must hold a serializable List of strings; only the List part of the cast
        // is checked here.
        this.samples = (List<String>) getArguments().getSerializable("samples");
        this.thumbnails = (List<String>) getArguments().getSerializable("thumbnails");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_samples, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.samples);
        // Three columns; the item decoration below relies on this count through its % 3.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(new SamplesAdapter(this.getActivity(), thumbnails, new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View view) {
                // Show the samples in the image viewer
                GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(SamplesFragment.this.getResources());
                hierarchyBuilder.setProgressBarImage(R.drawable.ic_photo_camera_white_48dp, ScalingUtils.ScaleType.CENTER);

                // The viewer gets the full-size samples while the grid shows thumbnails; the grid
                // position becomes the start index.
                new ImageViewer.Builder(SamplesFragment.this.getActivity(), samples)
                        .setCustomDraweeHierarchyBuilder(hierarchyBuilder)
                        .hideStatusBar(false)
                        .setStartPosition(position)
                        .show();
            }
        }));

        final int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 0;
                outRect.right = 0;
                // Every cell gets a bottom gap, and only the second and third columns get a left
                // gap, so the first column stays flush. Position 4 gives 4 % 3 = 1, a middle cell
                // with a 4dp left inset.
                outRect.bottom = inset;

                if (parent.getChildLayoutPosition(view) % 3 == 0) {
                    outRect.left = 0;
                } else {
                    outRect.left = inset;
                }
            }
        });

        return view;
    }

    class SamplesAdapter extends RecyclerView.Adapter<SamplesAdapter.SampleViewHolder> {

        private Context context;
        /**
         * Receives the fragment's thumbnails, which set the item count and the images loaded.
         */
        private List<String> samples;
        private ItemClickSupport.OnItemClickListener itemSelectedListener;

        public SamplesAdapter(Context context, List<String> samples, ItemClickSupport.OnItemClickListener itemSelectedListener) {
            this.context = context;
            this.samples = samples;
            this.itemSelectedListener = itemSelectedListener;
        }

        @Override
        public SamplesAdapter.SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.big_sample_item_view, parent, false);
            return new SamplesAdapter.SampleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SamplesAdapter.SampleViewHolder holder, final int position) {
            // The click reports the position bound here and a null parent to the listener.
            holder.sampleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SamplesAdapter.this.itemSelectedListener.onItemClicked(null, position, holder.sampleView);
                }
            });

            // Thumbnails are resized to 200 by 200 pixels and centre-cropped, whatever the cell
            // size.
            Picasso.with(this.context).load(this.samples.get(position)).
                    centerCrop().resize(200, 200).into(holder.sampleView);
        }

        @Override
        public int getItemCount() {
            return samples.size();
        }

        class SampleViewHolder extends RecyclerView.ViewHolder {

            ImageView sampleView;

            SampleViewHolder(View view) {
                super(view);
                sampleView = view.findViewById(R.id.sample);
            }
        }
    }
}
