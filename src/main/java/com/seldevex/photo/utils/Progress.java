/*
 * Wraps a dialog that holds only a spinner and cannot be cancelled; callers show it before a
 * request and dismiss it in the request's callbacks.
 */
package com.seldevex.photo.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while one request runs.
 */
public class Progress {

    private final Dialog dialog;

    private Progress(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        // A transparent window background leaves only the spinner visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static Progress to(Context context) {
        return new Progress(context);
    }

    public Progress show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        // Dismissing twice, or before show, does nothing.
        if (dialog.isShowing()) dialog.dismiss();
    }
}
