/* Stand-in for the Google Maps SDK (a renderer, not served): where the camera looks from. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt = 0;
    public final float bearing = 0;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
