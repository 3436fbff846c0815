package com.seldevex.photo;

import androidx.fragment.app.Fragment;

import com.seldevex.photo.fragments.ParentPlacesMapFragment;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

/**
 * A parent task with places: the map of the places of its subtasks on the first page, with a card
 * per place that opens the subtasks there, and its description on the second.
 */
public class ParentPlacesMapActivity extends PlacesPagerActivity {

    @Override
    protected Fragment createMap() {
        return new ParentPlacesMapFragment();
    }

    @Override
    protected int mapPage() {
        return 0;
    }

    @Override
    protected void refreshMap(Fragment map) {
        ((ParentPlacesMapFragment) map).refreshData();
    }

    /** The event names the subtask whose place is done. */
    @Override
    protected void removePlace(Fragment map, Task subtask, Place place) {
        ((ParentPlacesMapFragment) map).removePlace(subtask, place);
    }
}
