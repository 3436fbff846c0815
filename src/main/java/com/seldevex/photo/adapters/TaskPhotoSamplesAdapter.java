/*
 * Shows a capped row of sample photos loaded from URLs. Each photo is fetched with a camera-icon
 * placeholder, cut to a square when a width is given, and given rounded corners. Taps go to the
 * listener with the tapped position. The place adapters give it a computed side length and open a
 * full-screen viewer from the listener.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.R;
import com.seldevex.photo.utils.ItemClickSupport;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.List;

public class TaskPhotoSamplesAdapter extends RecyclerView.Adapter<TaskPhotoSamplesAdapter.SampleViewHolder> {
    private Context context;
    private List<String> samples;
    /**
     * Side length in pixels for each square sample, passed in as the computed sample size; zero or
     * less keeps the layout's size and the image's own size.
     */
    private int itemWidth;
    private ItemClickSupport.OnItemClickListener itemSelectedListener;

    public TaskPhotoSamplesAdapter(Context context, List<String> samples, int parentWidth, ItemClickSupport.OnItemClickListener itemSelectedListener) {
        this.context = context;
        this.samples = samples;
        this.itemWidth = parentWidth;
        this.itemSelectedListener = itemSelectedListener;
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.small_sample_item_view, parent, false);
        if (itemWidth > 0) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = itemWidth;
            v.setLayoutParams(params);
        }
        SampleViewHolder vh = new SampleViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SampleViewHolder holder, int position) {
        holder.sampleView.setOnClickListener(v -> {
            // The position is captured at bind time and no RecyclerView is passed, so the listener
            // must rely only on the position and the view.
            itemSelectedListener.onItemClicked(null, position, holder.sampleView);
        });

        IconicsDrawable photo = new IconicsDrawable(context, GoogleMaterial.Icon.gmd_photo_camera)
                .color(Color.BLACK)
                .sizeDp(40)
                .paddingDp(8);

        // Each image is scaled to fill a square of itemWidth and cropped at the centre before the
        // corners are rounded. Without a width the image keeps its own size.
        RequestCreator request = Picasso.with(context).load(samples.get(position))
                .placeholder(photo);
        if (itemWidth > 0) request.resize(itemWidth, itemWidth).centerCrop();
        request.transform(new Transformation() {

                    // Paints the source through a clamped shader into a new bitmap of the same
                    // size, so only the rounded shape is filled and the corners are left
                    // transparent.
                    @Override public Bitmap transform(Bitmap source) {
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        BitmapShader shader = new BitmapShader (source,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        paint.setShader(shader);

                        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas  = new Canvas(output);
                        // The radius is in pixels, so the corners look smaller on denser screens.
                        float r = 16;

                        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), r, r, paint);

                        if (source != output) {
                            // The source is recycled once it has been copied into the output.
                            source.recycle();
                        }

                        return output;
                    }

                    // Picasso includes this key in its cache key, so every rounded copy is cached
                    // separately from the plain image.
                    @Override public String key() { return "rounded_corners"; }
                })
                .into(holder.sampleView);
    }

    @Override
    public int getItemCount() {
        // NOTE: display the first 5 samples only
        if (samples.size() > 5) {
            // The cap of five matches the five-per-row sizing in the place adapters; any further
            // samples still open in their full-screen viewer.
            return 5;
        } else {
            return samples.size();
        }
    }

    static class SampleViewHolder extends RecyclerView.ViewHolder {
        ImageView sampleView;

        SampleViewHolder(View v) {
            super(v);

            sampleView = v.findViewById(R.id.sample);
        }
    }
}
