/*
 * Stand-in for the camera app's media data (AOSP Camera2's com.android.camera.data, not a served
 * library): an item of the media store, here only with the location it was taken at.
 */
package com.android.camera.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class LocalMediaData implements LocalData {

    private final double latitude;
    private final double longitude;

    LocalMediaData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double[] getLatLong() {
        return latitude == 0 && longitude == 0 ? null : new double[]{latitude, longitude};
    }

    public static class PhotoData extends LocalMediaData {

        PhotoData(double latitude, double longitude) {
            super(latitude, longitude);
        }

        /** The photo's row in the media store, or null when the uri names none. */
        public static PhotoData fromContentUri(ContentResolver resolver, Uri uri) {
            if (uri == null) return null;
            String[] columns = {MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
            try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) return null;
                return new PhotoData(cursor.getDouble(0), cursor.getDouble(1));
            }
        }
    }
}
