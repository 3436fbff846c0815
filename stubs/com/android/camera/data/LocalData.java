/* Stand-in for the camera app's media data (AOSP Camera2's com.android.camera.data, not a served library). */
package com.android.camera.data;

public interface LocalData {
    /** {latitude, longitude}, or null when the item has no location. */
    double[] getLatLong();
}
