/*
 * Shows one point on a map. onCreate picks a label from the stored task, or from one of its listed
 * places when the "placeId" extra names one. onMapReady puts a marker with that label and the
 * place's address at the "latitude" and "longitude" extras. The name and address fields carry the
 * label from onCreate to the map callback, so they are set before getMapAsync is requested.
 */
package com.seldevex.photo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

/**
 * Where a task, or one of its places, is: a map centred on it with a marker named after it.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    private String name;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        String taskId = getIntent().getStringExtra("taskId");
        Task task = Storage.shared().getTask(taskId);
        // The task's own place is the default; with no task there is no place and no label.
        Place place = task == null ? null : task.place;
        if (task != null && task.places != null) {
            // A place found by "placeId" among the task's listed places replaces the task's own
            // place; when none is found, the default stays.
            Place listed = Storage.shared().getPlace(taskId, getIntent().getStringExtra("placeId"));
            if (listed != null) place = listed;
        }
        // Place name first, then task title. A task with no place gives its title and a null
        // address, so the marker has no snippet.
        name = place != null ? place.name : task != null ? task.title : null;
        address = place != null ? place.address : null;
        getSupportActionBar().setTitle(name);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_content_frame)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A missing extra reads as 0, so with neither extra the marker sits at 0,0.
        LatLng position = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        Marker marker = map.addMarker(new MarkerOptions().position(position).title(name).snippet(address));
        // Zoom level 15 is at street scale.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        // The info window is opened at once so the name shows without a tap.
        marker.showInfoWindow();
        // The my-location layer is turned on only if the permission is already granted; this
        // screen never asks for it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
