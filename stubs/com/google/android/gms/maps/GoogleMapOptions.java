/* Stand-in for the Google Maps SDK (a renderer, not served): options of a new map. */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
    boolean liteMode;
    boolean compassEnabled = true;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels only the two options kept here; the SDK's GoogleMapOptions holds many more, such as
     * map type.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(liteMode ? 1 : 0);
        out.writeInt(compassEnabled ? 1 : 0);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            return new GoogleMapOptions().liteMode(in.readInt() == 1).compassEnabled(in.readInt() == 1);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
