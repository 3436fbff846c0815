/*
 * Shows the places of one task on a Google Map, grouping nearby markers into clusters and drawing
 * the place nearest the user as its own highlighted marker. onCreate loads the task and the last
 * stored location, and setupMap frames every place of the task. refreshData later builds the
 * shared places list, which holds the user-available places of the subtasks with one entry per
 * place id, and computes closestPlace. It then builds the cluster markers once through addMarkers
 * and attaches a hidden card fragment. Marker clicks, map clicks and card selections meet in
 * showPlaceCard and selectMarker. The fields places, closestPlace, closestMarker and
 * currentLocation are read and replaced by all of these paths, so their order of updates matters.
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

import java.util.ArrayList;
import java.util.List;

public class ParentPlacesMapFragment extends MapFragment {

    /**
     * Created once, by the first addMarkers call that finds places set; its being non-null is what
     * stops later calls from building a second set of markers. selectMarker and removePlace read
     * it.
     */
    private ClusterManager<MarkerItem> mClusterManager;
    private ClusterRenderer mClusterRenderer;

    /**
     * Null until the refreshData callback fills it, so addMarkers does nothing before then.
     */
    List<Place> places;
    /**
     * Standalone marker for the closest place, kept outside the cluster manager; while it is
     * non-null, selectClosestMarker will not build another one.
     */
    private Marker closestMarker;
    private Place closestPlace;
    /**
     * Seeded from LocationStorage in onCreate and replaced on each my-location change; it is the
     * origin for every closestPlace computation.
     */
    LatLng currentLocation;

    Task task;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments to carry a "taskId" string naming a task already held by Storage.
        String taskId = getArguments().getString("taskId");
        task = Storage.shared().getTask(taskId);

        Location location = LocationStorage.getLocation();
        // Converted to LatLng so the closest place can be found before the map reports any fix.
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

    }


    @Override
    protected void onMapLoaded() {

        GoogleMap map = getMap();

        addMarkers(map);
        map.setMyLocationEnabled(true);
        // Returning false lets the map do its default my-location handling when no fix is known;
        // returning true means the zoom below replaces it.
        map.setOnMyLocationButtonClickListener(() -> {
            Location currLocation = map.getMyLocation();
            if (currLocation == null) {
                return false;
            }
            zoomToLocation(new LatLng(currLocation.getLatitude(), currLocation.getLongitude()), null);

            return true;
        });
        map.setOnMyLocationChangeListener(location -> {
            if (location == null) {
                return;
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Jumps to the closest place only while no location has been recorded yet, so later
            // fixes do not keep moving the camera.
            if (currentLocation == null) {
                if(places != null) {
                    zoomToClosestPlace(latLng, closestPlace(latLng, places));
                }
            }
            currentLocation = latLng;
            // Stored so that the next onCreate starts from this fix.
            LocationStorage.setLocation(location);
        });
        map.setOnMapClickListener(latLng -> {
            // hide card

            ParentPlacesWidgetFragment fragment = (ParentPlacesWidgetFragment) getChildFragmentManager()
                    .findFragmentById(R.id.content_frame);
            // No card is there before refreshData adds it.
            if (fragment == null) return;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.hide(fragment);
            transaction.commit();

        });
    }

    /**
     * Frames every place of the task with 120 px padding and then recentres on the centre of that
     * view. LatLngBounds.Builder.build throws if no point was included, and newLatLngBounds with
     * padding throws if the map view has not been laid out yet; the catch keeps both cases from
     * failing setup.
     */
    @Override
    protected void setupMap(GoogleMap map) {
        super.setupMap(map);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Creating an empty bounds builder

        for (Place place : task.places) {
            LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);

            // this zoom to bounds and centre the map
            builder.include(latLng);
        }

        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120));
            map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().getVisibleRegion().latLngBounds.getCenter()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the cluster markers, listeners and renderer, then moves the camera. It needs places
     * to be set and runs its body only once, so later changes to places reach the map only through
     * removeItem calls elsewhere.
     */
    protected void addMarkers(GoogleMap map) {

        if (places == null) {
            return;
        }

        if (mClusterManager != null) {

            return;
        }

        mClusterManager = new ClusterManager<MarkerItem>(getActivity(), map);
        // Uses distance-based grouping, wrapped in a decorator that caches the computed clusters.
        mClusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>()));

        // The cluster manager re-clusters whenever the camera comes to rest.
        map.setOnCameraIdleListener(mClusterManager);

        // The map-level listener forwards each click to the marker manager so the cluster
        // collection listeners still fire. Only tagged markers open the card; here only
        // closestMarker gets a tag. Returning false keeps the default info window and centring.
        map.setOnMarkerClickListener(marker -> {
            mClusterManager.getMarkerManager().onMarkerClick(marker);

            if (marker.getTag() != null) {
                showPlaceCard((Place) marker.getTag());
            }
            return false;
        });

        for (Place place : places) {
            MarkerItem item = new MarkerItem();
            item.setPosition(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
            // Titles longer than 30 characters are cut; a 42-character name becomes its first 30
            // characters plus "...", 33 in all.
            if (place.name.length()> 30) {
                item.setTitle(place.name.substring(0, 30) + "...");
            }else {
                item.setTitle(place.name);
            }
            item.setPlace(place);

            mClusterManager.addItem(item);
        }

        // Every cluster bubble gets the primary colour whatever its size.
        mClusterRenderer = new ClusterRenderer(getActivity(), map, mClusterManager) {
            @Override
            protected int getColor(int clusterSize) {

                return ContextCompat.getColor(getActivity(), R.color.primary);
            }
        };

        mClusterManager.setRenderer(mClusterRenderer);
        mClusterManager.cluster();

        // Clicks on individual item markers are mapped back to their MarkerItem to open that
        // place's card.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(marker -> {
            MarkerItem item = mClusterRenderer.getClusterItem(marker);
            if (item.getPlace() != null) {
                showPlaceCard(item.getPlace());
            }
            return false;
        });

        // The zoom is posted to a Handler so it runs after the click has been handled. It fits all
        // items of the cluster with 100 px padding over 200 ms, and returning true suppresses the
        // default cluster click behaviour.
        mClusterManager.setOnClusterClickListener(cluster -> {
            new Handler().post(() -> {

                LatLngBounds.Builder builder = LatLngBounds.builder();

                for (MarkerItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }

                try {

                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100), 200, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {

                            if (currentLocation == null) {
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.d("", "Cancelled");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return true;
        });

        // With a known location the view fits the user, the closest place and all places;
        // otherwise it fits all places with 200 px padding.
        if (currentLocation != null) {

            zoomToClosestPlace(currentLocation, closestPlace(currentLocation, places));
        }else {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for(Place place: places){
                LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);

                // this zoom to bounds and centre the map
                builder.include(latLng);
            }
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200), 300, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap. Bitmap.createBitmap
     * throws for a zero width or height, so the drawable must report a positive size, as the
     * sizeDp(24) icon does.
     */
    private BitmapDescriptor getBitmapDescriptor(Drawable vectorDrawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        canvas.setBitmap(bitmap);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Picks the closest place now, but builds its marker 300 ms later. The cluster item for that
     * place is removed so it is not drawn twice, and a standalone marker with its own colour, a
     * "closest" snippet and an open info window is added. The card is then shown for that place.
     * This runs twice for each zoomToClosestPlace call, which the guard inside absorbs.
     */
    private void selectClosestMarker() {

        Place place = closestPlace(currentLocation, places);
        if (place != null) {
            new Handler().postDelayed(() -> {
                // Checked when the marker is built: the calls of the camera callbacks meanwhile
                // must not add a second one.
                if (closestMarker != null)
                    return;

                // Every item whose place id matches is taken out and the clusters are redrawn.
                for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
                    if (item.getPlace().id.equals(place.id)) {

                        mClusterManager.removeItem(item);
                        mClusterManager.cluster();
                    }
                }

                MarkerOptions markerOptions = new MarkerOptions();

                markerOptions.icon(getBitmapDescriptor(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_place).sizeDp(24)
                        .color(ContextCompat.getColor(getActivity(), R.color.alert_action_button))));

                markerOptions.position(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
                markerOptions.title(place.name);
                markerOptions.snippet(getString(R.string.closest_to_you));
                closestMarker = getMap().addMarker(markerOptions);
                // The tag is what lets the map-level click listener in addMarkers open the card
                // for this marker.
                closestMarker.setTag(place);
                closestMarker.showInfoWindow();

                showPlaceCard(place);

            }, 300);
        }
    }

    /**
     * Does nothing until refreshData has added the card fragment.
     */
    private void showPlaceCard(Place place) {

        ParentPlacesWidgetFragment fragment = (ParentPlacesWidgetFragment) getChildFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (fragment == null) {
            return;
        }
        // When the card is hidden it fades in, and the map gets bottom padding equal to the card
        // frame's measured height on each layout pass, so markers and controls stay above the
        // card.
        if (!fragment.isVisible()) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.show(fragment);
            transaction.commit();
            getView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                getMap().setPadding(0, 0, 0, getView().findViewById(R.id.content_frame).getMeasuredHeight());
            });
        }

        ((ParentPlacesWidgetFragment) getChildFragmentManager()
                .findFragmentById(R.id.content_frame)).setSelected(place);
    }


    /**
     * Refreshes the counters of all subtasks behind a progress dialog. In the callback it rebuilds
     * places, recomputes the closest place, builds the markers and adds a fresh card fragment.
     */
    public void refreshData() {

        List<String> taskIds = new ArrayList<>();
        for (Task subtask : task.subtasks()) {
            taskIds.add(subtask.id);
        }

        Progress progress = Progress.to(getActivity()).show();
        Storage.shared().updateTasksCountersByIds(taskIds, () -> {
            progress.dismiss();

            places = new ArrayList<>();

            for (Task subtask : task.subtasks()) {

                // Places of subtasks the user cannot take are left off the map.
                if (!subtask.isUserAvailable()) {
                    continue;
                }
                // Removes duplicate places by id: subtasks at places A, A and B give the list [A,
                // B].
                Place place = Iterables.tryFind(places, p -> p.id.equals(subtask.place.id)).orNull();
                if (place != null) {
                    continue;
                }

                places.add(subtask.place);
            }

            closestPlace = closestPlace(currentLocation, places);

            // Builds the markers only on the first successful refresh, since addMarkers returns
            // early once mClusterManager exists.
            addMarkers(getMap());
            Bundle bundle = new Bundle();
            bundle.putSerializable("taskId", task.id);
            ParentPlacesWidgetFragment fragment = new ParentPlacesWidgetFragment();
            // Picking a place in the card moves the map to that place's marker.
            fragment.setListener(place -> {
                selectMarker(place);
            });

            fragment.setArguments(bundle);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The card starts hidden; showPlaceCard fades it in on the first selection.
            transaction.add(R.id.content_frame, fragment);
            transaction.hide(fragment);
            transaction.commit();
        });
    }

    @Override
    protected void onMapCreated() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain content_frame, the container that the card fragment is added to
        // and looked up in.
        return inflater.inflate(R.layout.fragment_places_map, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Moves the camera in two steps. It first fits both the current camera target and the
     * destination, so the move visibly travels between them, and then zooms to level 16 on the
     * destination over 600 ms. The listener runs only if both animations finish; a cancel at
     * either step skips it.
     */
    private void zoomToLocation(LatLng latLng, OnSuccessListener listener) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLng);
        builder.include(getMap().getCameraPosition().target);

        zoomToBounds(builder.build(), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16), 600, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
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
     * Returns at once if there is no closest place. selectClosestMarker is called now and again
     * when the bounds animation finishes; the closestMarker check in its delayed task keeps a
     * single marker.
     */
    private void zoomToClosestPlace(LatLng currentLocation, Place closestPlace) {
        if (closestPlace == null) {
            return;
        }
        selectClosestMarker();

        // The bounds hold the user, the closest place and every place, so all of them end up in
        // view.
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

    /**
     * Tries a 400 px padding first and ignores any exception from it, for example a padding too
     * large for the view. The second call with 200 px always follows and interrupts the first, so
     * the shared callback sees onCancel from the first animation and onFinish from the second.
     */
    private void zoomToBounds(LatLngBounds bounds, GoogleMap.CancelableCallback callback) {

        try {
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 400), 300, callback);
        }catch (Exception e){}

        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200), 300, callback);
    }

    /**
     * Linear scan using Location.distanceTo, in metres. A null or empty list gives null. The
     * comparison is strict, so ties keep the earlier place: distances of 500, 200 and 200 pick the
     * second place.
     */
    private Place closestPlace(LatLng currentLocation, List<Place> places) {

        if(places == null || places.size() == 0){
            return null;
        }

        Location location = new Location("gps");
        location.setLatitude(currentLocation.latitude);
        location.setLongitude(currentLocation.longitude);

        Location closestLocation = null;
        float shortestDistance = 0;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(currentLocation);
        Place closestPlace = null;
        for (Place place : places) {

            if (closestLocation == null) {

                closestLocation = new Location("closestLocation");
                closestLocation.setLatitude(place.geometry.location.latitude);
                closestLocation.setLongitude(place.geometry.location.longitude);

                shortestDistance = location.distanceTo(closestLocation);
                closestPlace = place;
            } else {

                Location curLocation = new Location("closestLocation");
                curLocation.setLatitude(place.geometry.location.latitude);
                curLocation.setLongitude(place.geometry.location.longitude);

                if (shortestDistance > location.distanceTo(curLocation)) {

                    shortestDistance = location.distanceTo(curLocation);
                    closestLocation = curLocation;

                    closestPlace = place;
                }
            }
        }
        return closestPlace;

    }

    /**
     * The closest place has its own marker, so its info window is reopened 200 ms after the zoom.
     * Any other place is looked up among the cluster items by id, and its marker's info window
     * opens only if the renderer is currently drawing it on its own, not inside a cluster. Any
     * exception is printed and nothing is selected.
     */
    public void selectMarker(Place place) {

        try {

            LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);

            if (place.id.equals(closestPlace.id)) {

                zoomToLocation(latLng, () -> {
                    new Handler().postDelayed(() -> {
                        if (closestMarker != null) {
                            closestMarker.showInfoWindow();
                        }
                    }, 200);
                });
            } else {

                for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
                    if (item.getPlace().id.equals(place.id)) {

                        zoomToLocation(latLng, () -> {
                            new Handler().postDelayed(() -> {
                                Marker marker = mClusterRenderer.getMarker(item);
                                if (marker != null) {
                                    marker.showInfoWindow();
                                }
                            }, 200);
                        });
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes one place off the map and the card, then chooses and highlights a new closest place.
     */
    public void removePlace(Task subtask, Place place) {


            // Stops at the first matching item. For the closest place this finds nothing once
            // selectClosestMarker has already taken its item out.
            for (MarkerItem item : mClusterManager.getAlgorithm().getItems()) {
                if (item.getPlace() != null && item.getPlace().id.equals(place.id)) {

                    mClusterManager.removeItem(item);
                    mClusterManager.cluster();
                    break;
                }
            }

        if (place.id.equals(closestPlace.id)) {

            closestMarker.remove();
            closestMarker.setVisible(false);

            // Clearing closestMarker is required; otherwise the guard in selectClosestMarker would
            // never draw a marker for the next closest place.
            closestPlace = null;
            closestMarker = null;
        }

        // Removes every entry with that id from the shared list so later closest-place scans skip
        // it.
        Iterables.removeIf(places, place1 -> place1.id.equals(place.id));

        ((ParentPlacesWidgetFragment) getChildFragmentManager()
                .findFragmentById(R.id.content_frame)).removePlace(subtask.id, place.id);

        // Recomputed from the shortened list; it is null when no places remain, and
        // zoomToClosestPlace then returns at once.
        closestPlace = closestPlace(currentLocation, places);

        selectClosestMarker();
        zoomToClosestPlace(currentLocation, closestPlace);

    }


    /**
     * Draws each single item as the primary-coloured place glyph on an IconGenerator background,
     * while groups are drawn by the default cluster rendering.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {

        private final IconGenerator mIconGenerator = new IconGenerator(getActivity());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity());

        ClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);

            mIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
            mClusterIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {

            // A detached fragment has no activity; returning leaves the marker with its default
            // icon.
            if (getActivity() == null) {
                return;
            }
            IconicsDrawable iconicsDrawable = new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_place)
                    .color(ContextCompat.getColor(getActivity(), R.color.primary));

            mIconGenerator.setBackground(iconicsDrawable);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));

        }

        /**
         * With this threshold a group of five places shows five separate markers, while a group of
         * six shows one cluster bubble.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
            // Only groups of more than five markers are drawn as a cluster.
            return cluster.getSize() > 5;
        }
    }
}
