/*
 * Holds one map marker for the maps clustering library. Position, title and snippet back the
 * ClusterItem getters that the clusterer reads. A Task and a Place are carried alongside so
 * callers can read them back. Every value starts out null and changes only through its setter.
 */
package com.seldevex.photo.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

public class MarkerItem implements ClusterItem {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;

    /**
     * Either or both of task and place may be null, and nothing here links them to the marker's
     * position.
     */
    private Task mTask;
    private Place mPlace;

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Task getTask() {
        return mTask;
    }

    public void setTask(Task task) {
        mTask = task;
    }

    public Place getPlace() {
        return mPlace;
    }

    public void setPlace(Place place) {
        mPlace = place;
    }
}
