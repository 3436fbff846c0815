package com.seldevex.photo.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DeviceUtils {

    private static final Uri GSERVICES = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * The Google Services Framework id of the device in hex (needs READ_GSERVICES), or null where
     * there is no such service.
     */
    public static String getGSFID(Context context) {
        try (Cursor cursor = context.getContentResolver().query(GSERVICES, null, null, new String[]{"android_id"}, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) return null;
            return Long.toHexString(Long.parseLong(cursor.getString(1)));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
