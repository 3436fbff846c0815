package com.seldevex.photo.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.seldevex.photo.R;

/**
 * A row of the main task list: the task card, with a map of its places that follows the host's
 * lifecycle through the mapView* calls.
 */
public class TaskItemView extends FrameLayout {

    private final MapView mapView;

    public TaskItemView(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.task_list_item_view, this, true);
        mapView = findViewById(R.id.map_view);
    }

    public void mapViewOnCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    public void mapViewOnResume() {
        mapView.onResume();
    }

    public void mapViewOnPause() {
        mapView.onPause();
    }

    public void mapViewOnDestroy() {
        mapView.onDestroy();
    }

    public void mapViewOnLowMemory() {
        mapView.onLowMemory();
    }

    public void mapViewOnSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }
}
