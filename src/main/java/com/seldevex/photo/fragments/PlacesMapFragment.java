/*
 * Shows a task's places on a Google map as clustered markers, gives the place nearest the user its
 * own highlighted marker and keeps a card fragment in sync with marker taps. onCreate loads the
 * task and the last stored location, and setupMap fits the camera to all of the task's places.
 * refreshData later fills places, computes closestPlace, calls addMarkers and adds the hidden
 * PlacesWidgetFragment card, whose listener is selectMarker. addMarkers does nothing until places
 * is set and does nothing again once mClusterManager exists. onMapLoaded also calls it, so the
 * markers appear after whichever of the two runs second. The closest place is drawn through
 * closestMarker instead of the cluster manager, and removePlace keeps places, clusters, card and
 * closest marker consistent.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.Iterables;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.seldevex.photo.R;
import com.seldevex.photo.interfaces.OnSuccessListener;
import com.seldevex.photo.models.MarkerItem;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.LocationStorage;
import com.seldevex.photo.utils.Progress;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

public class PlacesMapFragment extends MapFragment {

    /**
     * Created once in addMarkers, and never set back to null in this class, so a non-null value
     * means the markers are already on the map; selectMarker and removePlace need it to exist.
     */
    private ClusterManager<MarkerItem> mClusterManager;
    /**
     * Lets the click and selection code map a cluster item back to the marker drawn for it, so its
     * info window can be opened.
     */
    private ClusterRenderer mClusterRenderer;
    /**
     * Origin for every closest-place search; seeded in onCreate and replaced on each location fix
     * from the map.
     */
    LatLng currentLocation;
    /**
     * Null until refreshData finishes, and left null when the user has no access to the task,
     * which keeps addMarkers from drawing anything.
     */
    List<Place> places;
    /**
     * Drawn outside the cluster manager; while it is non-null, selectClosestMarker's delayed step
     * returns without adding a second one.
     */
    private Marker closestMarker;
    Task task;
    private Place closestPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment expects a "taskId" argument, the same key refreshData later passes on to
        // the card fragment.
        String taskId = getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);
        // The location listener below writes each new fix back to LocationStorage, so a reopened
        // fragment starts from the last known position.
        Location location = LocationStorage.getLocation();
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void onMapLoaded() {
        GoogleMap map = getMap();
        // A no-op if refreshData has not yet delivered places; refreshData then calls addMarkers
        // itself.
        addMarkers(map);

        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(() -> {
            Location myLocation = map.getMyLocation();
            // Returning false with no fix lets the map handle the button its default way;
            // returning true below consumes the tap after starting the two-stage zoom.
            if (myLocation == null)
                return false;
            zoomToLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),null);
            return true;
        });
        map.setOnMyLocationChangeListener(location -> {
            if (location == null)
                return;
            LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // The zoom to the closest place runs only when there was no location before and the
            // places are loaded; later fixes just update the stored location.
            if (currentLocation == null && places != null) {
                zoomToClosestPlace(newLocation, closestPlace(newLocation, places));
            }
            currentLocation = newLocation;
            LocationStorage.setLocation(location);
        });
        map.setOnMapClickListener(latLng -> {
            // The card lives in content_frame, where refreshData adds it.
            PlacesWidgetFragment childWidgetFragment = (PlacesWidgetFragment) getChildFragmentManager().findFragmentById(R.id.content_frame);
            // No card is there while loading or when the user can do none of the places.
            if (childWidgetFragment == null) return;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.hide(childWidgetFragment);
            transaction.commit();
        });
    }

    @Override
    protected void onMapCreated() {
    }

    @Override
    protected void setupMap(GoogleMap map) {
        super.setupMap(map);

        // Fits every place of the task, not only those the user can do, with 120 px of padding.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Place place : this.task.places) {
            builder.include(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
        }
        // newLatLngBounds throws if the map has no size yet, and LatLngBounds.Builder.build throws
        // when no point was included; either is printed and the camera stays put.
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120));
            // Moves to the center of what is now visible while keeping the zoom just set.
            map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().getVisibleRegion().latLngBounds.getCenter()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void addMarkers(GoogleMap map) {
        if (places == null)
            return;
        if (mClusterManager != null) {
            return;
        }

        mClusterManager = new ClusterManager<>(getActivity(), map);

        // The decorator caches clusters for neighbouring zoom levels, so zooming reclusters
        // faster.
        mClusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>()));
        // The cluster manager reclusters each time the camera stops moving.
        map.setOnCameraIdleListener(mClusterManager);
        // Forwarding to the marker manager is what lets the collection and cluster listeners below
        // fire. Only closestMarker carries a Place tag, so this also opens its card. Returning
        // false keeps the map's default centering and info window.
        map.setOnMarkerClickListener( marker -> {
            mClusterManager.getMarkerManager().onMarkerClick(marker);
            if (marker.getTag() != null)
                showPlaceCard((Place) marker.getTag());
            return false;
        });

        for (Place place : places) {
            MarkerItem item = new MarkerItem();
            item.setPosition(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
            // A 45-character name becomes its first 30 characters plus "...", 33 characters in
            // all.
            if (place.name.length() > 30)
                item.setTitle(place.name.substring(0,30) + "...");
            else
            item.setTitle(place.name);
            item.setPlace(place);
            mClusterManager.addItem(item);
        }

        mClusterRenderer = new ClusterRenderer(
                getActivity(),
                map, mClusterManager) {
            @Override
            protected int getColor(int clusterSize) {
                // Every cluster gets the primary color, whatever its size.
                return ContextCompat.getColor(getActivity(), R.color.primary);
            }
        };

        mClusterManager.setRenderer(mClusterRenderer);
        mClusterManager.cluster();
        // For a single-item marker, the renderer yields the item, whose place is shown on the
        // card.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(marker -> {
            MarkerItem clusterItem = mClusterRenderer.getClusterItem(marker);
            if (clusterItem.getPlace() != null) {
                showPlaceCard(clusterItem.getPlace());
            }
            return false;
        });

        mClusterManager.setOnClusterClickListener(cluster -> {
            // The zoom is posted to run after the current click dispatch. It fits all items of the
            // cluster with 100 px padding over 200 ms. The listener returns true so the default
            // cluster-click handling does not also run.
            new Handler().post(() -> {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (MarkerItem clusterItem : cluster.getItems()) {
                    builder.include(clusterItem.getPosition());
                }
                try {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100),200, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (currentLocation == null) {

                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.d("","Cancelled");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    LatLng currentLocation = this.currentLocation;
                }
            });
            return true;
        });


        // With a known location, the camera goes to the user and all places, and the closest one
        // is highlighted; otherwise it fits all places with 200 px padding over 300 ms.
        if (currentLocation != null) {
            zoomToClosestPlace(currentLocation, closestPlace(currentLocation, places));
        }
        else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Place place : places) {
                builder.include(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
            }
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200),300, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the drawable onto an ARGB bitmap of its intrinsic size; the size must be positive,
     * which sizeDp(24) at the only caller provides.
     */
    private BitmapDescriptor getBitmapDescriptor(Drawable vectorDrawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        vectorDrawable.setBounds(
                0, 0,
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight());
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * After 300 ms, moves the closest place out of the cluster manager so it is not drawn twice.
     * It then adds the highlighted marker with a "closest to you" snippet and opens its info
     * window and the card. The Place tag is what the map-wide click listener in addMarkers reads.
     */
    private void selectClosestMarker() {
        Place place = closestPlace(currentLocation, places);
        if (place != null) {
            new Handler().postDelayed(()-> {
                // Checked when the marker is built: the calls of the camera callbacks meanwhile
                // must not add a second one.
                if (closestMarker != null)
                    return;
                // Removes the matching cluster item and reclusters right away, so the ordinary pin
                // vanishes as the highlighted one appears.
                for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
                    if (item.getPlace().id.equals(place.id)) {
                        mClusterManager.removeItem(item);
                        mClusterManager.cluster();
                    }
                }

                MarkerOptions options = new MarkerOptions();
                options.icon(getBitmapDescriptor(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_place).sizeDp(24).color(ContextCompat.getColor(getActivity(), R.color.alert_action_button))));
                options.position(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
                options.title(place.name);
                options.snippet(getString(R.string.closest_to_you));
                closestMarker = getMap().addMarker(options);
                closestMarker.setTag(place);
                closestMarker.showInfoWindow();
                showPlaceCard(place);
            }, 300);
        }
    }

    /**
     * Returns quietly when the card fragment has not been added yet.
     */
    private void showPlaceCard(Place place) {

        PlacesWidgetFragment childWidgetFragment = (PlacesWidgetFragment) getChildFragmentManager().findFragmentById(R.id.content_frame);
        if (childWidgetFragment == null) {
            return;
        }
        // Fading a hidden card in also registers a layout listener. On each layout, it sets the
        // map's bottom padding to the card's measured height, so camera moves and map controls
        // stay above the card.
        if (!childWidgetFragment.isVisible()) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.show(childWidgetFragment);
            transaction.commit();
            getView().getViewTreeObserver().addOnGlobalLayoutListener(()->{
                getMap().setPadding(0, 0, 0, getView().findViewById(R.id.content_frame).getMeasuredHeight());
            });
        }
        ((PlacesWidgetFragment) getChildFragmentManager().findFragmentById(R.id.content_frame)).setSelected(place);
    }

    /**
     * Shows a progress dialog until Storage has refreshed the task counters, then rebuilds the
     * fragment state in the callback.
     */
    public void refreshData() {

        Progress progress = Progress.to(getActivity()).show();
        Storage.shared().updateTaskCountersById(task.id, ()-> {
            progress.dismiss();
            // Cleared first so an unavailable task leaves places null, with no markers and no
            // card.
            this.places = null;
            if (!task.isUserAvailable()) {
                return;
            }
            // Only places the user can do are shown, and the closest one is picked from these
            // before addMarkers uses it.
            this.places = task.userAvailablePlaces();
            closestPlace = closestPlace(currentLocation, places);
            addMarkers(getMap());
            Bundle args = new Bundle();
            args.putSerializable("taskId", task.id);
            // The card starts hidden and is shown by showPlaceCard; choosing a place on it calls
            // selectMarker.
            PlacesWidgetFragment childWidgetFragment = new PlacesWidgetFragment();
            childWidgetFragment.setListener(this::selectMarker);
            childWidgetFragment.setArguments(args);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, childWidgetFragment);
            transaction.hide(childWidgetFragment);
            transaction.commit();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_places_map, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Zooms in two stages: first to bounds holding both the target and the current camera center,
     * so the move stays in view, then to zoom 16 on the target over 600 ms. The listener runs only
     * if neither stage is cancelled.
     */
    private void zoomToLocation(LatLng latLng, OnSuccessListener listener) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLng);
        builder.include(getMap().getCameraPosition().target);
        zoomToBounds(builder.build(), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f),600, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (listener != null)
                            listener.onSuccess();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * selectClosestMarker is called both before and after the zoom. The second call's delayed step
     * returns early if the first already added the marker.
     */
    private void zoomToClosestPlace(LatLng currentLocation, Place closestPlace) {
        if (closestPlace == null)
            return;

        selectClosestMarker();
        // The bounds hold the user's location and every place, so the whole set stays visible.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(currentLocation);
        builder.include(new LatLng(closestPlace.geometry.location.latitude, closestPlace.geometry.location.longitude));
        for (Place place : places) {
            builder.include(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
        }
        zoomToBounds(builder.build(), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                selectClosestMarker();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void zoomToBounds(LatLngBounds bounds, GoogleMap.CancelableCallback callback) {
        try {
            // Both attempts pass the same callback, so the caller's onFinish follows whichever
            // animation starts.
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 400),300, callback);
            return;
        } catch (Exception e) {
        }
        // The 400-pixel padding attempt above may throw, and its exception is swallowed. This
        // 200-pixel call runs only then.
        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200),300, callback);
    }

    /**
     * A linear scan with Location.distanceTo, in meters. The first place seeds min, and only a
     * strictly smaller distance replaces it, so ties keep the earlier place. For distances 500,
     * 200 and 200 m the second place wins. Returns null for a null or empty list; currentLocation
     * must not be null.
     */
    private Place closestPlace(LatLng currentLocation, List<Place> places) {
        if (places == null || places.size() == 0)
            return null;
        Location closestLocation = null;
        Location currentLocationValue = new Location("gps");
        currentLocationValue.setLatitude(currentLocation.latitude);
        currentLocationValue.setLongitude(currentLocation.longitude);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(currentLocation);
        Place closestPlace = null;
        float min = 0;
        for (Place place : places) {
            if (closestLocation == null) {
                closestLocation = new Location("closestLocation");
                closestLocation.setLatitude(place.geometry.location.latitude);
                closestLocation.setLongitude(place.geometry.location.longitude);
                min = currentLocationValue.distanceTo(closestLocation);
                closestPlace = place;
            } else {
                Location placeLocation = new Location("closestLocation");
                placeLocation.setLatitude(place.geometry.location.latitude);
                placeLocation.setLongitude(place.geometry.location.longitude);
                if (min > currentLocationValue.distanceTo(placeLocation)) {
                    min = currentLocationValue.distanceTo(placeLocation);
                    closestPlace = place;
                    closestLocation = placeLocation;
                }
            }
        }

        return closestPlace;
    }

    /**
     * Called from the card. The closest place has no cluster item, so its highlighted marker's
     * info window is opened 200 ms after the zoom.
     */
    public void selectMarker(Place place) {
        try {
            LatLng position = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);
            if (place.id.equals(closestPlace.id)) {
                zoomToLocation(position, () -> {
                    new Handler().postDelayed(()-> {
                        if (closestMarker != null) {
                            closestMarker.showInfoWindow();
                        }
                    }, 200);
                });
            } else {
                // For another place, the renderer's marker is null while the item is folded into a
                // cluster, and then no info window opens.
                for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
                    if (item.getPlace().id.equals(place.id)) {
                        zoomToLocation(position, () -> {
                            new Handler().postDelayed(()-> {
                                Marker existingMarker = mClusterRenderer.getMarker(item);
                                if (existingMarker != null) {
                                    existingMarker.showInfoWindow();
                                }
                            }, 200);
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first cluster item for the place and reclusters.
     */
    public void removePlace(Task task, Place place) {
        for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
            if (item.getPlace() != null && item.getPlace().id.equals(place.id)) {
                mClusterManager.removeItem(item);
                mClusterManager.cluster();
                break;
            }
        }

        // Removing the closest place also removes its separate marker and clears both fields, so
        // selectClosestMarker can draw one for the new closest place.
        if (place.id.equals(closestPlace.id)) {
            closestMarker.remove();
            closestMarker.setVisible(false);
            closestPlace = null;
            closestMarker = null;
        }

        // The place also leaves places and the card before the closest place is recomputed. If
        // another place was removed, closestMarker is still set, so the calls below only re-zoom.
        Iterables.removeIf(this.places, pl->pl.id.equals(place.id));
        ((PlacesWidgetFragment) getChildFragmentManager().findFragmentById(R.id.content_frame)).removePlace(task.id, place.id);
        closestPlace = closestPlace(currentLocation, places);
        selectClosestMarker();
        zoomToClosestPlace(currentLocation,closestPlace);
    }

    /**
     * Draws single places as primary-colored pins. The threshold below keeps groups of 5 or fewer
     * as separate pins.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {
        /**
         * Icon generators for drawing tags and clusters to bitmap for use as markers.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity());

        /**
         * Creates a new cluster renderer.
         *
         * @param context     The app context.
         * @param map         The map to add clusters to.
         * @param clusterManager The cluster manager to add clusters to.
         */
        ClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
            // The generator's background color is set here, but each item render below replaces
            // the background with the pin drawable.
            mIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
            mClusterIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            // Once the fragment is detached there is no context for the drawable, so the item
            // keeps the library's default icon.
            if (PlacesMapFragment.this.getActivity() == null) {
                return;
            }
            IconicsDrawable drawable = new IconicsDrawable(PlacesMapFragment.this.getActivity(), GoogleMaterial.Icon.gmd_place).color(ContextCompat.getColor(PlacesMapFragment.this.getActivity(), R.color.primary));
            mIconGenerator.setBackground(drawable);

            // No content view is set on the generator, so the icon is just the pin drawable drawn
            // as its background.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
            // Render as a cluster only if it contains more than 5 items.
            return cluster.getSize() > 5;
        }
    }

}
