/*
 * Stand-in for the Google Maps SDK (a renderer, not served): between the earth and the map's view,
 * in Web Mercator as the SDK projects, for one camera and view size. It does not change later.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** A 256 dp tile holds the whole world at zoom 0. */
    static final double TILE_DP = 256;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height, int[] padding) {
        this.worldSize = TILE_DP * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.targetX = x(target.longitude);
        this.targetY = y(target.latitude);
    }

    /** World x of a longitude at this zoom, from 0 (180 W) to worldSize. */
    double x(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - targetX + centerX),
                (int) Math.round(y(location.latitude) - targetY + centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = point.x - centerX + targetX;
        double wy = point.y - centerY + targetY;
        double longitude = wx / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
