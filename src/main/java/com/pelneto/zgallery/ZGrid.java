package com.pelneto.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.pelneto.zgallery.activities.ZGridActivity;
import com.pelneto.zgallery.entities.ZColor;
import com.seldevex.photo.network.beans.Photo;

import java.util.ArrayList;

/**
 * Fluent builder that packs grid options into intent extras and starts ZGridActivity, which pages
 * the user's results of one list ("approved", "rejected", "pending") and type ("photo", "video").
 */
public class ZGrid {

    private final Activity mActivity;
    private final ArrayList<Photo> photos;
    private ZColor color;
    private int toolbarColor = -1;
    private int spanCount = 2;
    private int imgPlaceHolderResId = -1;
    private String title;
    private String list;
    private String type;

    private ZGrid(Activity activity, ArrayList<Photo> photos) {
        this.mActivity = activity;
        this.photos = photos;
    }

    /** photos are shown first, before the pages loaded from the server; null shows those only. */
    public static ZGrid with(Activity activity, ArrayList<Photo> photos) {
        return new ZGrid(activity, photos);
    }

    public ZGrid setToolbarColorResId(int colorResId) {
        this.toolbarColor = colorResId;
        return this;
    }

    public ZGrid setTitle(String title) {
        this.title = title;
        return this;
    }

    public ZGrid setToolbarTitleColor(ZColor color) {
        this.color = color;
        return this;
    }

    public ZGrid setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public ZGrid setGridImgPlaceHolder(int placeholderResId) {
        this.imgPlaceHolderResId = placeholderResId;
        return this;
    }

    public ZGrid setList(String list) {
        this.list = list;
        return this;
    }

    public ZGrid setType(String type) {
        this.type = type;
        return this;
    }

    public void show() {
        Intent intent = new Intent(mActivity, ZGridActivity.class);
        intent.putExtra(Constants.IntentPassingParams.PHOTOS, photos);
        intent.putExtra(Constants.IntentPassingParams.TITLE, title);
        intent.putExtra(Constants.IntentPassingParams.TOOLBAR_COLOR_ID, toolbarColor);
        intent.putExtra(Constants.IntentPassingParams.TOOLBAR_TITLE_COLOR, color);
        intent.putExtra(Constants.IntentPassingParams.COUNT, spanCount);
        intent.putExtra(Constants.IntentPassingParams.IMG_PLACEHOLDER, imgPlaceHolderResId);
        intent.putExtra(Constants.IntentPassingParams.LIST, list);
        intent.putExtra(Constants.IntentPassingParams.TYPE, type);
        mActivity.startActivity(intent);
    }
}
