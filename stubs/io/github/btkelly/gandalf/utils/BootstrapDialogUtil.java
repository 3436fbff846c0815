/*
 * Stand-in for Gandalf (not served): the dialogs of the version check. Update opens the app's store
 * page; a required update and a blocking alert leave no way on, the others continue loading.
 */
package io.github.btkelly.gandalf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.github.btkelly.gandalf.Gandalf;
import io.github.btkelly.gandalf.models.Alert;
import io.github.btkelly.gandalf.models.OptionalUpdate;
import io.github.btkelly.gandalf.models.RequiredUpdate;

/**
 * The gandalf argument goes unused: titles and buttons are fixed English text, and Update always
 * opens the store page, where the library takes its dialog strings and its update action from the
 * Gandalf instance.
 */
public class BootstrapDialogUtil {

    public interface BootstrapDialogListener {
        void continueLoading();
    }

    public static void showRequiredUpdateDialog(Activity activity, Gandalf gandalf, RequiredUpdate update) {
        if (!ActivityStateUtil.isActivityValid(activity)) return;
        new AlertDialog.Builder(activity)
                .setTitle("Update required")
                .setMessage(update.getMessage())
                .setCancelable(false)
                .setPositiveButton("Update", (dialog, which) -> openStore(activity))
                .show();
    }

    public static void showOptionalUpdateDialog(Activity activity, Gandalf gandalf, OptionalUpdate update,
                                                BootstrapDialogListener listener) {
        if (!ActivityStateUtil.isActivityValid(activity)) return;
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(update.getMessage())
                .setCancelable(false)
                .setPositiveButton("Update", (dialog, which) -> openStore(activity))
                .setNegativeButton("Skip", (dialog, which) -> listener.continueLoading())
                .show();
    }

    public static void showAlertDialog(Activity activity, Gandalf gandalf, Alert alert, BootstrapDialogListener listener) {
        if (!ActivityStateUtil.isActivityValid(activity)) return;
        new AlertDialog.Builder(activity)
                .setMessage(alert.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (alert.isBlocking()) {
                        activity.finish();
                    } else {
                        listener.continueLoading();
                    }
                })
                .show();
    }

    private static void openStore(Activity activity) {
        Uri page = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException noStore) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
