/*
 * Holds the ImageView of one item in a horizontal image RecyclerView, looked up once when the
 * holder is created so binding can reuse it.
 */
package com.pelneto.zgallery;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.seldevex.tasks.R;

/**
 * ImageViewholder of the horizontal photo gallery
 */
public class HorizontalImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView image;

    public HorizontalImageViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.iv);
    }
}
