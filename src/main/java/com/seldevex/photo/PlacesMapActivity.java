package com.seldevex.photo;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.fragments.PlacesMapFragment;
import com.seldevex.photo.fragments.PlacesWidgetFragment;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A places task: its description on the first page, the map of its places with their cards on the
 * second, where the user takes and submits the photos of each place.
 */
public class PlacesMapActivity extends PlacesPagerActivity {

    @Override
    protected Fragment createMap() {
        return new PlacesMapFragment();
    }

    @Override
    protected int mapPage() {
        return 1;
    }

    @Override
    protected void refreshMap(Fragment map) {
        ((PlacesMapFragment) map).refreshData();
    }

    @Override
    protected void removePlace(Fragment map, Task task, Place place) {
        ((PlacesMapFragment) map).removePlace(task, place);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhotoPicker.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            uploadPicked(data);
        }
    }

    /** The cards' badges count the photos still to submit. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event) {
        if (mapFragment() == null || !mapFragment().isAdded()) return;
        Fragment cards = mapFragment().getChildFragmentManager().findFragmentById(R.id.content_frame);
        if (cards instanceof PlacesWidgetFragment) ((PlacesWidgetFragment) cards).refreshData();
    }
}
