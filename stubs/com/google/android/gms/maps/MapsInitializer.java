/* Stand-in for the Google Maps SDK (a renderer, not served): nothing needs loading. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** 0, the SDK's success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
