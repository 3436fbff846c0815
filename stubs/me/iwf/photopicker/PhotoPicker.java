/*
 * Stand-in for the PhotoPicker fork the app uses (not served): picks photos, or videos, from the
 * device. The bundle given to start() comes back as extras of the result, beside SELECTED_PHOTOS.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PhotoPicker {

    public static final int REQUEST_CODE = 233;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_MIN_COUNT = "MIN_COUNT";
    static final String EXTRA_SHOW_VIDEO = "SHOW_VIDEO";
    static final String EXTRA_ORIGINAL_PHOTOS = "ORIGINAL_PHOTOS";
    static final String EXTRA_ECHO = "ECHO";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {
        private final Bundle options = new Bundle();

        public PhotoPickerBuilder setPhotoCount(int count) {
            options.putInt(EXTRA_MAX_COUNT, count);
            return this;
        }

        public PhotoPickerBuilder setMinPhotoCount(int count) {
            options.putInt(EXTRA_MIN_COUNT, count);
            return this;
        }

        /** The items selected when the picker opens. */
        public PhotoPickerBuilder setPhotos(ArrayList<String> paths) {
            options.putStringArrayList(EXTRA_ORIGINAL_PHOTOS, paths);
            return this;
        }

        public PhotoPickerBuilder setShowVideo(boolean showVideo) {
            options.putBoolean(EXTRA_SHOW_VIDEO, showVideo);
            return this;
        }

        /** The picker has no camera of its own. */
        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            return this;
        }

        /** Only JPEG and PNG photos are listed. */
        public PhotoPickerBuilder setShowGif(boolean showGif) {
            return this;
        }

        /** Items are listed by name, with no preview. */
        public PhotoPickerBuilder setPreviewEnabled(boolean previewEnabled) {
            return this;
        }

        public void start(Activity activity, int requestCode, Bundle extras) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtras(options);
            intent.putExtra(EXTRA_ECHO, extras);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
