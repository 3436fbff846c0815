/*
 * Draws a small lite-mode map preview for a task, with a marker per place or one marker at
 * coordinates passed in the arguments, and opens a full map screen when the preview or a marker is
 * tapped. newInstance sets lite mode and puts the map options into the arguments. onCreate reads
 * latitude, longitude, taskId and placeId from those same arguments, so the caller has to add them
 * there. onAttach requests the map, and onMapReady sets it up through initializeMap, which also
 * wires taps to openMap.
 */
package com.seldevex.photo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.seldevex.photo.MapActivity;
import com.seldevex.photo.PlacesMapActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import q.rorbin.badgeview.DisplayUtil;

public class PhotoTaskMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    public GoogleMap mMap;
    private LatLng latLng;
    private Task task;
    private Place place;

    public static PhotoTaskMapFragment newInstance(GoogleMapOptions mapOptions) {
        Bundle bundle = new Bundle();
        // These calls change the caller's options object before it is stored in the bundle.
        mapOptions.liteMode(true);
        mapOptions.compassEnabled(false);
        bundle.putParcelable("MapOptions", mapOptions);
        PhotoTaskMapFragment fragment = new PhotoTaskMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing coordinate keys read as 0.0, so the fallback marker would sit at 0,0.
        latLng = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
        String taskId = getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);

        String placeId = getArguments().getString("placeId");
        place = Storage.shared().getPlace(taskId, placeId);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The map is requested as soon as the fragment attaches, so onMapReady checks whether the
        // view exists yet.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Without a view the map is cleared and left empty.
        if (getView() == null) {
            System.gc();
            googleMap.clear();
            return;
        }
        // When Play services is available, any existing markers are removed before initializeMap
        // draws new ones.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            System.gc();
            googleMap.clear();
        }

        mMap = googleMap;
        initializeMap(mMap);
    }

    private void initializeMap(GoogleMap googleMap) {
        if (googleMap == null)
            return;

        mMap = googleMap;
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        // With every gesture off, the map cannot be moved or zoomed, and taps go only to the click
        // listeners set below.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(false);
        mMap.setMyLocationEnabled(false);
        IconGenerator generator = new IconGenerator(getActivity().getApplicationContext());

        // Each place must have geometry.location here, since its coordinates are read without a
        // null check.
        if (task != null && task.places != null && task.places.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Place place : task.places) {
                LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);
                MarkerOptions marker = new MarkerOptions().position(latLng);
                generator.setBackground(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_place).color(ContextCompat.getColor(getActivity(), R.color.primary)).sizeDp(24).contourColor(Color.parseColor("#AA000000")).contourWidthPx(1));
                marker.icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon()));
                Marker mMarker = mMap.addMarker(marker);
                builder.include(mMarker.getPosition());
            }
            // The camera fits the bounds of all place markers with 36dp of padding.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), DisplayUtil.dp2px(getActivity(), 36)));

        } else {
            // Without places, a single marker goes at the argument coordinates at street-level
            // zoom 15.
            MarkerOptions marker = new MarkerOptions().position(latLng);
            generator.setBackground(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_place).color(ContextCompat.getColor(getActivity(), R.color.primary)));
            marker.icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon()));
            mMap.addMarker(marker);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }

        // A tap on the map opens at the fragment's own coordinates, a marker tap at that marker's
        // position; returning true consumes the marker click, so the map's default marker
        // behaviour does not run.
        mMap.setOnMapClickListener(point -> openMap(task, place, latLng));
        mMap.setOnMarkerClickListener(marker -> {
            openMap(task, place, marker.getPosition());
            return true;
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMap != null) {
            // Removes all markers from the map.
            mMap.clear();
        }
        System.gc();
    }

    /**
     * Does nothing without a task. With places, it opens the places screen with only taskId.
     * Otherwise the map screen opens at the given point: the fragment's own coordinates or the
     * marker's.
     */
    private void openMap(Task task, Place place, LatLng latLng) {
        if (task == null) return;
        if (task.places != null && task.places.size() > 0) {
            final Intent intent = new Intent(getActivity(), PlacesMapActivity.class);
            intent.putExtra("taskId", task.id);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            return;
        }
        final Intent intent = new Intent(getActivity(), MapActivity.class);
        // place is the one onCreate looked up from the arguments' placeId, and it is sent only
        // when that lookup found one.
        if (place != null) {
            intent.putExtra("placeId", place.id);
        }
        intent.putExtra("taskId", task.id);
        intent.putExtra("latitude", latLng.latitude);
        intent.putExtra("longitude", latLng.longitude);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }
}
