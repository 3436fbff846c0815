/*
 * Abstract base for fragments showing a Google Map hosted in the child fragment
 * R.id.map_content_frame. onViewCreated resets state and requests the map asynchronously.
 * onMapReady clears the map when Play services report success, stores it, calls onMapCreated,
 * registers a loaded callback that sets isMapLoaded before calling onMapLoaded, and finally
 * applies setupMap. Subclasses implement the two hooks and may override setupMap.
 */
package com.seldevex.photo.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.seldevex.photo.R;

public abstract class MapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap mMap = null;
    private boolean isMapLoaded = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reset matters when the view is recreated: getMap() returns null and isMapLoaded()
        // returns false until the new map arrives.
        mMap = null;
        isMapLoaded = false;
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_content_frame);
        // The cast result is used without a null check, so the layout must contain a
        // SupportMapFragment with this id.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getMap() != null) {
            getMap().clear();
        }
        System.gc();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (checkGooglePlayServices == ConnectionResult.SUCCESS) {
            System.gc();
            map.clear();
        }
        initializeMap(map);
    }

    private void initializeMap(GoogleMap map) {
        mMap = map;
        // onMapCreated runs before setupMap and before the map has loaded.
        onMapCreated();
        mMap.setOnMapLoadedCallback(() -> {
            isMapLoaded = true;
            onMapLoaded();
        });
        setupMap(mMap);
    }

    protected GoogleMap getMap() {
        return mMap;
    }

    protected boolean isMapLoaded() {
        return isMapLoaded;
    }

    /**
     * setAllGesturesEnabled(true) already turns scrolling on. Overrides that want to restrict
     * gestures must change settings after this call.
     */
    protected void setupMap(GoogleMap map) {
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
    }

    protected abstract void onMapCreated();

    protected abstract void onMapLoaded();
}
