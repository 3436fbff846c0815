/* Stand-in for Gandalf (not served): whether an activity can still show a dialog or finish. */
package io.github.btkelly.gandalf.utils;

import android.app.Activity;

public class ActivityStateUtil {
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
