package com.pelneto.zgallery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.pelneto.zgallery.Constants;
import com.pelneto.zgallery.adapters.HorizontalListAdapters;
import com.pelneto.zgallery.entities.ZColor;
import com.seldevex.photo.network.beans.Photo;

import java.util.ArrayList;
import java.util.Locale;

import io.seldevex.tasks.R;

/**
 * A pager of images, or of the user's photo and video results with what became of each, over a
 * strip of thumbnails that moves the pager.
 */
public class ZGalleryActivity extends AppCompatActivity {

    private ArrayList<Photo> photos;
    private ArrayList<String> images;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zgallery);
        photos = (ArrayList<Photo>) getIntent().getSerializableExtra(Constants.IntentPassingParams.PHOTOS);
        images = getIntent().getStringArrayListExtra(Constants.IntentPassingParams.IMAGES);
        ArrayList<String> thumbnails = getIntent().getStringArrayListExtra(Constants.IntentPassingParams.THUMBNAILS);
        if (photos != null) {
            images = new ArrayList<>();
            thumbnails = new ArrayList<>();
            for (Photo photo : photos) {
                images.add(photo.previewUrl != null ? photo.previewUrl : photo.imageUrl);
                thumbnails.add(photo.previewThumbUrl != null ? photo.previewThumbUrl : photo.thumbUrl);
            }
        }
        if (images == null) images = new ArrayList<>();
        if (thumbnails == null) thumbnails = images;

        ZGalleryActivity.setUpToolbar(this);
        ZColor background = (ZColor) getIntent().getSerializableExtra(Constants.IntentPassingParams.BG_COLOR);
        if (background != null) findViewById(R.id.gallery).setBackgroundColor(background.color);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                Glide.with(ZGalleryActivity.this).load(images.get(position)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCaption(position);
            }
        });

        RecyclerView strip = findViewById(R.id.thumbnails);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new HorizontalListAdapters(this, thumbnails, pager::setCurrentItem));

        int selected = getIntent().getIntExtra(Constants.IntentPassingParams.SELECTED_IMG_POS, 0);
        pager.setCurrentItem(selected, false);
        showCaption(selected);
    }

    /** The toolbar of a gallery screen: its title and colours from the intent, and a way back. */
    static void setUpToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        Intent intent = activity.getIntent();
        // through the action bar, which else shows the app's label in its place
        activity.getSupportActionBar().setTitle(intent.getStringExtra(Constants.IntentPassingParams.TITLE));
        int toolbarColor = intent.getIntExtra(Constants.IntentPassingParams.TOOLBAR_COLOR_ID, -1);
        if (toolbarColor != -1) toolbar.setBackgroundColor(ContextCompat.getColor(activity, toolbarColor));
        ZColor titleColor = (ZColor) intent.getSerializableExtra(Constants.IntentPassingParams.TOOLBAR_TITLE_COLOR);
        if (titleColor != null) toolbar.setTitleTextColor(titleColor.color);
    }

    /** The result of the photo shown: its task and place, price and review. */
    private void showCaption(int position) {
        TextView caption = findViewById(R.id.caption);
        if (photos == null || position < 0 || position >= photos.size()) {
            caption.setVisibility(View.GONE);
            return;
        }
        Photo photo = photos.get(position);
        StringBuilder text = new StringBuilder(photo.taskTitle == null ? "" : photo.taskTitle);
        if (photo.placeName != null) text.append(" · ").append(photo.placeName);
        if (photo.price != null) text.append(String.format(Locale.US, "\n$%.2f", photo.price / 100.0));
        if (photo.result != null) {
            text.append("\n").append(photo.result.status);
            if (photo.result.reason != null) text.append(": ").append(photo.result.reason);
            if (photo.result.workerName != null) text.append(" (").append(photo.result.workerName).append(")");
        }
        caption.setVisibility(View.VISIBLE);
        caption.setText(text);
    }
}
