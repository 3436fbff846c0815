/*
 * Collects gallery settings through chained setters and then starts ZGalleryActivity with them
 * packed into an Intent. A with factory picks the data source, either Photo objects or image and
 * thumbnail URL lists. Each setter returns the same object so calls can be chained. show must come
 * last, since it reads every field at that moment and launches the activity from the stored
 * Activity.
 */
package com.pelneto.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.seldevex.photo.network.beans.Photo;
import com.pelneto.zgallery.activities.ZGalleryActivity;
import com.pelneto.zgallery.entities.ZColor;

import java.util.ArrayList;

public class ZGallery {

    private ZColor color, backgroundColor;
    private int toolbarColor, selectedImgPosition, imgPlaceHolderResId, spanCount;
    private Activity mActivity;
    private ArrayList<String> imagesURLs, thumbnailsURLs;
    private ArrayList<Photo> photos;
    private String title;


    /**
     * Both factory constructors run these defaults through this(); toolbarColor stays -1 unless
     * setToolbarColorResId is called, and that -1 is what show sends.
     */
    private ZGallery() {
        spanCount = 2;
        toolbarColor = -1;
        imgPlaceHolderResId = -1;
    }

    private ZGallery(Activity activity, ArrayList<Photo> photos) {
        this();
        this.photos = photos;
        this.mActivity = activity;
    }

    private ZGallery(Activity activity, ArrayList<String> images, ArrayList<String> thumbnails) {
        this();
        this.imagesURLs = images;
        this.thumbnailsURLs = thumbnails;
        this.mActivity = activity;
    }

    /**
     * With the Photo-based source the two URL lists stay null, so show puts null under IMAGES and
     * THUMBNAILS; the URL overload below likewise leaves photos null.
     */
    public static ZGallery with(Activity activity, ArrayList<Photo> photos) {
        return new ZGallery(activity, photos);
    }
    public static ZGallery with(Activity activity, ArrayList<String> images, ArrayList<String> thumbnails) {
        return new ZGallery(activity, images, thumbnails);
    }

    public ZGallery setTitle(String title) {
        this.title = title;
        return this;
    }

    public ZGallery setToolbarColorResId(int colorResId) {
        this.toolbarColor = colorResId;
        return this;
    }

    public ZGallery setToolbarTitleColor(ZColor color) {
        this.color = color;
        return this;
    }

    public ZGallery setSelectedImgPosition(int position) {
        this.selectedImgPosition = position;
        return this;
    }

    public ZGallery setGalleryBackgroundColor(ZColor bgColor) {
        this.backgroundColor = bgColor;
        return this;
    }

    /**
     * Each extra is put unconditionally under its Constants.IntentPassingParams key; unset objects
     * go as null, and selectedImgPosition goes as 0 unless it was set. Nothing is validated here.
     */
    public void show() {
        Intent intent = new Intent(mActivity, ZGalleryActivity.class);
        intent.putExtra(Constants.IntentPassingParams.IMAGES, imagesURLs);
        intent.putExtra(Constants.IntentPassingParams.THUMBNAILS , thumbnailsURLs);
        intent.putExtra(Constants.IntentPassingParams.PHOTOS, photos);
        intent.putExtra(Constants.IntentPassingParams.TITLE, title);
        intent.putExtra(Constants.IntentPassingParams.TOOLBAR_COLOR_ID, toolbarColor);
        intent.putExtra(Constants.IntentPassingParams.TOOLBAR_TITLE_COLOR, color);
        intent.putExtra(Constants.IntentPassingParams.SELECTED_IMG_POS, selectedImgPosition);
        intent.putExtra(Constants.IntentPassingParams.BG_COLOR, backgroundColor);

        mActivity.startActivity(intent);

    }
}
