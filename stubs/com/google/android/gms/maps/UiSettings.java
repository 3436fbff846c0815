/*
 * Stand-in for the Google Maps SDK (a renderer, not served): which gestures a map takes. The plain
 * map takes taps only, so these settings change nothing it does.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
