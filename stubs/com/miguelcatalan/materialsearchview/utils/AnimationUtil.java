/* Stand-in for materialsearchview (not served): its view fades. */
package com.miguelcatalan.materialsearchview.utils;

import android.view.View;

public class AnimationUtil {

    public static void fadeInView(View view, int duration) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void fadeOutView(View view, int duration) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(() -> view.setVisibility(View.GONE));
    }
}
