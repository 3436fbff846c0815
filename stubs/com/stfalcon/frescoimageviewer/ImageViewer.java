/*
 * Stand-in for frescoimageviewer (not served; Fresco itself cannot start on a JVM): a full-screen
 * pager of the images, loaded with Picasso, with the hierarchy's progress image as placeholder.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Images show in plain ImageViews at FIT_CENTER, so there is no pinch zoom and no swipe to close
 * as in the library, and the custom hierarchy builder supplies only its progress bar image, where
 * the library builds each image's drawee from the whole builder.
 */
public class ImageViewer {

    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (!builder.hideStatusBar) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Drawable placeholder = builder.hierarchy == null ? null : builder.hierarchy.getProgressBarImage();
        ViewPager pager = new ViewPager(builder.context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (placeholder != null) {
                    Picasso.with(container.getContext()).load(String.valueOf(builder.images.get(position))).placeholder(placeholder).into(image);
                } else {
                    Picasso.with(container.getContext()).load(String.valueOf(builder.images.get(position))).into(image);
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.startPosition);
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private GenericDraweeHierarchyBuilder hierarchy;
        private boolean hideStatusBar = true;
        private int startPosition;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder hierarchy) {
            this.hierarchy = hierarchy;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            this.hideStatusBar = hide;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
