package com.seldevex.photo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldevex.photo.R;

/**
 * The user's upload settings.
 */
public class SettingsUtil {

    /** The "wifi_only_upload" setting, as "true" or "false". */
    public static final String WIFI_ONLY_UPLOAD = "wifi_only_upload";

    /**
     * False, after telling the user why, when uploads are limited to Wi-Fi and the active network
     * is another one; as in UploadManager, no known network does not block.
     */
    public static boolean canUpload(Context context) {
        if (!Boolean.TRUE.equals(SharedPreferences.environment().getBoolean(WIFI_ONLY_UPLOAD))) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        if (active == null || active.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.wifi_only_upload_enabled)
                .content(R.string.please_connect_wifi_to_upload_your_photos)
                .negativeText(R.string.ok)
                .negativeColor(context.getResources().getColor(R.color.alert_action_button))
                .show();
        return false;
    }
}
