package com.seldevex.photo.utils;

import android.location.Location;

/**
 * The device's last known position, kept for the screens that need it at once.
 */
public class LocationStorage {

    private static Location location;

    public static Location getLocation() {
        return location;
    }

    public static void setLocation(Location location) {
        LocationStorage.location = location;
    }
}
