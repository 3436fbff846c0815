/* Stand-in for camerafragment (not served): dp to pixels. */
package com.github.florent37.camerafragment.internal.utils;

import android.content.Context;
import android.util.TypedValue;

public class Utils {
    public static int convertDipToPixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
