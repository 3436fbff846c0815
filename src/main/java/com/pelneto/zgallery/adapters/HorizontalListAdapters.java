/*
 * Shows a list of image URLs as a single-section RecyclerView list with an empty header, loading
 * each image with Glide and fading each item in. The constructor stores the activity used as
 * Glide's context and the click callback, then hands the URLs to addItems. Each bound item reports
 * its position in the list to that callback.
 */
package com.pelneto.zgallery.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.bumptech.glide.Glide;
import com.seldevex.photo.adapters.UltimateRecyclerViewAdapter;
import com.seldevex.photo.views.RefreshListAdapter;
import com.pelneto.zgallery.OnImgClick;

import io.seldevex.tasks.R;

import java.util.ArrayList;

/**
 * A flat list of image URLs, in one section. Items are looked up and reported by their position in it.
 */
public class HorizontalListAdapters extends RefreshListAdapter<String> {


    @Override
    public UltimateRecyclerViewAdapter.ItemViewHolder onCreateCustomViewHolder(ViewGroup parent) {

        // Each item uses the horizontal image layout, and its image view is found by id at bind
        // time.
        return new UltimateRecyclerViewAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_horizontal,null));
    }

    @Override
    public UltimateRecyclerViewAdapter.HeaderViewHolder onCreateCustomHeaderViewHolder(ViewGroup parent) {

        // The header uses an empty layout, so the single section shows no visible title.
        return new UltimateRecyclerViewAdapter.HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_header_view,null));
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

       return  super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void    onBindCustomItemViewHolder  (UltimateRecyclerViewAdapter.ItemViewHolder holder, int section, int relativePosition, int absolutePosition) {

        ImageView imageView = (ImageView) holder.getView().findViewById(R.id.iv);
        // The single section holds the whole list, so the position within it indexes the list and
        // is the value passed to the click callback; the absolute one also counts the header.
        String imageUrl = getItem(relativePosition);
        // The image is loaded with the activity as Glide's context and no placeholder.
        Glide.with(mActivity).load(imageUrl).into(imageView);

        ColorMatrix matrix = new ColorMatrix();
        imageView.setOnClickListener(view -> imgClick.onClick(relativePosition));
    }

    @Override
    protected Animator[] getAnimators(View view) {

        // One animator is returned: each animated item fades from 30% to full opacity.
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f),
        };
    }
    AppCompatActivity mActivity;
    OnImgClick imgClick;
    public HorizontalListAdapters(AppCompatActivity activity, ArrayList<String> options, OnImgClick imgClick)
    {
        // The activity and callback are stored here because every item bind reads both.
        this.mActivity  =   activity;
        this.imgClick = imgClick;
        addItems(options);
    }

    @Override
    public UltimateRecyclerViewAdapter.FooterViewHolder onCreateCustomFooterViewHolder(ViewGroup parent) {
        return null;
    }
}
