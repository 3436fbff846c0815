package com.seldevex.photo.utils;

import android.view.View;

public class ViewHelper {

    /** Resets what an item animator may have left on a recycled view. */
    public static void clear(View view) {
        view.animate().cancel();
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(0);
        view.setRotationX(0);
        view.setRotationY(0);
        view.setPivotX(view.getMeasuredWidth() / 2f);
        view.setPivotY(view.getMeasuredHeight() / 2f);
    }
}
