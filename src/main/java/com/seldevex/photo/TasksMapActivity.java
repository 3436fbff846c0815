/*
 * Shows the stored tasks on a Google map as clustered markers, with a task widget fragment that
 * appears when a marker is tapped. onCreate filters the tasks, asks for the map and, after the
 * task counters update, checks location permission and adds the widget hidden. The map is set up
 * once it is ready and, on Android 6 and later, location is granted; the cluster manager and
 * markers are created only when the map has loaded. EventBus events from finished uploads and
 * removed tasks or places update the widget and markers, and photos picked in the widget come back
 * through onActivityResult to be queued for upload.
 */
package com.seldevex.photo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.events.PlaceRemovedEvent;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.fragments.TasksWidgetFragment;
import com.seldevex.photo.models.MarkerItem;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.Progress;
import com.seldevex.photo.utils.SettingsUtil;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnMapReadyCallback so getMapAsync in onCreate delivers the map to onMapReady; until
 * then mMap is null.
 */
public class TasksMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Request code passed to requestPermissions in checkLocationPermission and matched in
     * onRequestPermissionsResult.
     */
    private final int		MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    /**
     * Null until the map has loaded and setupClusterManager runs; the removal event handlers
     * return early while it is null.
     */
    private ClusterManager<MarkerItem> mClusterManager;
    /**
     * Kept so marker clicks and zoomToLocation can map between drawn markers and their MarkerItem.
     */
    private ClusterRenderer mClusterRenderer;
    /**
     * Filtered task list built in onCreate; it drives the camera fit, the markers and the check in
     * the plain marker click listener.
     */
    List<Task> 		tasks;

    /**
     * Set in onMapReady and again in initializeMap; null before the map is ready.
     */
    private GoogleMap mMap;
    BoxStore storage;
    Box<Photo> box;
    /**
     * Set when the My Location button is tapped before a position is known, so the first location
     * update zooms there; cleared as soon as a zoom starts.
     */
    boolean zoomLocation = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Maps SDK before the layout inflates the map fragment, so factories such
        // as CameraUpdateFactory and BitmapDescriptorFactory can be used.
        MapsInitializer.initialize(this);
        setContentView(R.layout.activity_tasks_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        final Bundle args = new Bundle();
        List<Task> taskList = Storage.shared().tasks();
        // Without a stored task list there is nothing to show, so the activity closes before any
        // map or storage work starts.
        if (taskList == null) {
            finish();
            return;
        }

        Analytics.trackEvent("tasks_map");

        // ObjectBox box for Photo rows, queried by image URL in uploadPhotos.
        storage = ((SeldevexApplication) getApplication()).getBoxStore();
        box = storage.boxFor(Photo.class);
        tasks = new ArrayList<>();
        final ArrayList<String> taskIds = new ArrayList<>();
        // Keep parent tasks and any task that has something to show on the map
        for(Task task : taskList) {
            // Parent types are kept without a location check; zoomToFitMarkers and addMarkers read
            // their positions from the subtasks.
            if (task.type() == Task.Type.PARENT || task.type() == Task.Type.PARENT_PLACES) {
                tasks.add(task);
                taskIds.add(task.id);
            } else {
                if(task.location != null || task.place != null || task.hasAvailablePlaces()) {
                    tasks.add(task);
                    taskIds.add(task.id);
                }
            }
        }
        // The widget receives the same ids, so its list matches the tasks that get markers.
        args.putSerializable("taskIds", taskIds);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_content_frame);
        // The map arrives asynchronously in onMapReady, which may run before or after the counters
        // callback below.
        mapFragment.getMapAsync(this);

        // The progress dialog stays up until updateTasksCountersByIds calls back; the permission
        // prompt and the widget wait for that callback too.
        Progress progress = Progress.to(this).show();

        Storage.shared().updateTasksCountersByIds(taskIds, () -> {
            progress.dismiss();

            // On Android 6 and later this may prompt; a grant arrives in
            // onRequestPermissionsResult, which initializes the map if it is ready.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                checkLocationPermission();

            TasksWidgetFragment tasksWidget = new TasksWidgetFragment();
            tasksWidget.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added hidden into content_frame; a tap on a single marker shows it and a later map
            // tap hides it. Event handlers look it up by this frame id, so before this commit they
            // find null.
            transaction.add(R.id.content_frame, tasksWidget);
            transaction.hide(tasksWidget);
            transaction.commit();
        });
    }

    /**
     * Animates in two stages: first to a box holding both the current camera centre and the
     * target, with 100 px padding over 800 ms, then to zoom 16 centred on the target over 600 ms.
     * A cancelled stage ends the chain, so no info window opens.
     */
    private void zoomToLocation(LatLng location, MarkerItem markerItem) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(location);
        builder.include(mMap.getCameraPosition().target);
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100), 800, new GoogleMap.CancelableCallback() { @Override public void onFinish() {

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16.0f), 600, new GoogleMap.CancelableCallback() {
                @Override public void onFinish() {
                    if(markerItem != null) {
                        // Waits 200 ms after the camera stops before asking the renderer for the
                        // marker; getMarker gives null when no single marker is shown for the
                        // item, for example while it is still inside a cluster, and then no info
                        // window opens.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                Marker marker = mClusterRenderer.getMarker(markerItem);
                                if (marker != null) {
                                    marker.showInfoWindow();
                                }
                            }
                        }, 200);
                    }
                }
                @Override public void onCancel() {}
            });
        }
        @Override public void onCancel() {} });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results for the picker's request code carry the taskId, placeId and
        // SELECTED_PHOTOS extras used below.
        if(resultCode == RESULT_OK &&
                (requestCode == PhotoPicker.REQUEST_CODE)) {
            if(data != null) {
                final String taskId = data.getStringExtra("taskId");
                final String placeId = data.getStringExtra("placeId");
                final List<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                // The widget opens the picker for video tasks too.
                Task task = Storage.shared().getTask(taskId);
                // Only a task found in storage with type VIDEO goes to uploadPicked; an unknown
                // task id falls through to the photo path.
                if (task != null && task.type() == Task.Type.VIDEO) {
                    uploadPicked(data);
                } else {
                    uploadPhotos(taskId, placeId, selectedPhotos);
                }
            }
        }
    }

    private void uploadPhotos(String taskId, String placeId, List<String> selectedPhotos) {
        // When SettingsUtil.canUpload refuses, nothing is queued and no dialog is shown.
        if(!SettingsUtil.canUpload(this))
            return;

        List<Photo> photos = new ArrayList<>();
        // selectedPhotos must be non-null here; an empty list still reaches UploadManager and the
        // dialog.
        for(String imageUrl : selectedPhotos) {
            // A selected URL without a stored Photo is skipped. The first match is queued for
            // upload and every match is written back.
            final List<Photo> list = box.query().equal(Photo_.imageUrl, imageUrl).build().find();
            if (list.isEmpty()) continue;
            photos.add(list.get(0));
            box.put(list);
        }

        // A null placeId queues the photos for the task without a place.
        if(placeId != null) {
            UploadManager.uploadPhotos(photos, taskId, placeId);
        } else {
            UploadManager.uploadPhotos(photos, taskId, null);
        }

        // Shown right after queueing, before any upload finishes; UploadCompletedEvent later
        // refreshes the widget.
        new MaterialDialog.Builder(this)
                .title(R.string.uploading_started)
                .content(R.string.keep_tracking_your_progress_from_status_bar)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }

	/**
	 * Handlers run on the main thread and only between onStart and onStop; events posted while
	 * stopped are not delivered here. The widget is looked up in content_frame, where it exists
	 * only after the counters callback, and the markers only once the map is ready; until then
	 * there is nothing to change.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadCompletedEvent event){
		TasksWidgetFragment widget = (TasksWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (widget != null) widget.refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event){
        TasksWidgetFragment widget = (TasksWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // event.getTask() must be non-null; its id selects both the widget entry and the markers
        // to drop.
        final String taskId = event.getTask().id;
        if (widget != null) widget.removeTask(taskId);
        if (mClusterManager == null) return;
        // Removes every marker of the task, then reclusters at once so the map updates.
        final Collection<MarkerItem> items = new ArrayList<>(mClusterManager.getAlgorithm().getItems());
        for(MarkerItem item : items) {
            // A task with three available places has three items with this id, and all three are
            // removed.
            if(item.getTask().id.equals(taskId)) {
                mClusterManager.removeItem(item);
            }
        }
        mClusterManager.cluster();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaceRemovedEvent event){
        TasksWidgetFragment widget = (TasksWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final String taskId = event.getTask().id;
        final String placeId = event.getPlace().id;
        if (widget != null) widget.removePlace(taskId, placeId);
        if (mClusterManager == null) return;
        // Only the first item with this task and place id is removed; the loop ends right after
        // removeItem, so it never advances over the collection it just changed.
        final Collection<MarkerItem> items = mClusterManager.getAlgorithm().getItems();
        for(MarkerItem item : items) {
            if(item.getTask().id.equals(taskId)) {
                // Only items made from available places carry a place, so only those can match a
                // place removal.
                if(item.getPlace() != null && item.getPlace().id.equals(placeId)) {
                    mClusterManager.removeItem(item);
                    mClusterManager.cluster();
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop; EventBus throws when the same subscriber registers
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, so no handler runs once the activity is stopping.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                // An empty grantResults array, which a cancelled request yields, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mMap is null if the map is not ready yet; initializeMap then returns, and
                    // onMapReady will find the grant and set the map up itself.
                    initializeMap(mMap);
                }
                break;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Clears anything left on the map only when Play services report success, and hints the VM
        // to collect garbage.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            System.gc();
            googleMap.clear();
        }

        // Stored before the permission check so a grant that arrives later can initialize the same
        // map.
        mMap = googleMap;

        // Before Android 6 location is granted at install, so setup runs at once; later versions
        // need the runtime grant, otherwise onRequestPermissionsResult does the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                initializeMap(mMap);
            }
        } else {
            initializeMap(mMap);
        }
    }

    private void initializeMap(final GoogleMap googleMap) {
        // Guards the call from onRequestPermissionsResult, which can come before onMapReady has
        // set mMap.
        if(googleMap == null)
            return;

        mMap = googleMap;
        // This first fit can fail while the map has no size yet, since newLatLngBounds needs a
        // laid-out map; the exception is caught inside, and the loaded callback fits again.
        zoomToFitMarkers();
        // Runs once the map has finished loading; the cluster manager must exist before
        // addMarkers, which adds to it.
        mMap.setOnMapLoadedCallback(() -> {
            zoomToFitMarkers();
            setupClusterManager();
            addMarkers();
        });
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);

        final View toolbar = findViewById(R.id.toolbar);
        // On each layout pass the map's bottom padding is set to the widget frame's measured
        // height, so the camera centre and map controls stay clear of the widget.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View contentFrame = findViewById(R.id.content_frame);
            mMap.setPadding(0, 0, 0, contentFrame.getMeasuredHeight());
        });
        // On Android 6 and later this is reached only with the location grant, as both callers
        // check it first.
        mMap.setMyLocationEnabled(true);
        // Returning true consumes the click, so the map's own recentring is skipped in favour of
        // zoomToLocation; false leaves the default behaviour.
        mMap.setOnMyLocationButtonClickListener(() -> {
            Location location = googleMap.getMyLocation();
            if(location != null) {
                zoomLocation = false;
                zoomToLocation(new LatLng(location.getLatitude(), location.getLongitude()), null);
                return true;
            }

            // No fix yet: zoom once the first location update arrives
            zoomLocation = true;
            return false;
        });
        // Only acts while zoomLocation is set, so only the update after a button tap moves the
        // camera here.
        mMap.setOnMyLocationChangeListener(location -> {
            if(location != null) {
                if(zoomLocation) {
                    zoomLocation = false;
                    zoomToLocation(new LatLng(location.getLatitude(), location.getLongitude()), null);
                }
            }
        });

        // Tags may be a Map with task and place entries or a Task, and a plain Task is selected
        // only if its id is among the filtered tasks. Once the map has loaded, setupClusterManager
        // sets the cluster manager as the map's marker click listener, which replaces this one,
        // since the map keeps a single such listener.
        mMap.setOnMarkerClickListener(marker -> {
            TasksWidgetFragment widget = (TasksWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(marker.getTag() instanceof Map) {
                final Map map = (Map) marker.getTag();
                final Task task = (Task) map.get("task");
                final Place place = (Place) map.get("place");
                widget.setSelected(task, place);
            } else {
                final Task task = (Task) marker.getTag();
                for (Task t : tasks) {
                    if (t.id.equals(task.id)) {
                        widget.setSelected(task);
                        break;
                    }
                }
            }
            // False keeps the map's default click handling, which centres the marker and opens its
            // info window.
            return false;
        });
    }

    private void setupClusterManager() {
        mClusterManager = new ClusterManager<>(this, mMap);

        // The grid algorithm groups items by cells, and the decorator precomputes clusters for
        // neighbouring zoom levels.
        mClusterManager.setAlgorithm(
                new PreCachingAlgorithmDecorator<>(new GridBasedAlgorithm<MarkerItem>()));

        mClusterRenderer = new ClusterRenderer(this, mMap, mClusterManager);
        mClusterManager.setRenderer(mClusterRenderer);

        // Handles taps on markers in the item collection, that is single items, not cluster icons.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(marker -> {
            TasksWidgetFragment widget = (TasksWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(widget == null)
                return false;

            // Shows the widget with a fade only while it is hidden, so repeated taps do not stack
            // show transactions.
            if(!widget.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.show(widget);
                transaction.commit();
            }

            // Each tap installs a fresh map click listener; a tap on the empty map then hides the
            // widget with the same fade.
            mMap.setOnMapClickListener((lng) -> {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.hide(widget);
                transaction.commit();
            });

            // The renderer maps the tapped marker back to its item; the item's task, not its
            // place, is passed to the widget.
            final MarkerItem markerItem = mClusterRenderer.getClusterItem(marker);
            widget.setSelected(markerItem.getTask());
            return false;
        });

        // The cluster manager reclusters each time the camera stops and receives marker taps to
        // pass to its marker collections.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
    }

    /**
     * Collects the points the markers use, by the same type rules as addMarkers, except that
     * PARENT tasks contribute every subtask place rather than only the last one.
     */
    private void zoomToFitMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Task t : tasks) {
            if (t.type() == Task.Type.PARENT || t.type() == Task.Type.PARENT_PLACES) {
                for (Task subtask : t.subtasks()) {
                    if (subtask.place != null) {
                        LatLng latLng = new LatLng(subtask.place.geometry.location.latitude, subtask.place.geometry.location.longitude);
                        builder.include(latLng);
                    }
                }
            } else {
                if (t.hasAvailablePlaces()) {
                    for (Place place : t.availablePlaces()) {
                        LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);
                        builder.include(latLng);
                    }
                } else if(t.place != null && t.place.geometry != null) {
                    LatLng latLng = new LatLng(t.place.geometry.location.latitude, t.place.geometry.location.longitude);
                    builder.include(latLng);
                } else if(t.location != null) {
                    LatLng latLng = new LatLng(t.location.latitude, t.location.longitude);
                    builder.include(latLng);
                }
            }
        }

        // build() throws when no point was added, and newLatLngBounds throws before the map has
        // its size; either is caught and the camera stays where it was.
        try {
            // Fits the bounds with 120 px padding, then recentres on the visible region's centre
            // at the zoom just reached.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120));
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(bounds.getCenter()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same point rules as zoomToFitMarkers for a single task; selectMarker uses it for
     * PARENT_PLACES, where there is no single marker to open. A task with subtasks at two places
     * gets a camera fitted around both.
     */
    private void zoomToTask(Task t) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (t.type() == Task.Type.PARENT || t.type() == Task.Type.PARENT_PLACES) {
            for (Task subtask : t.subtasks()) {
                if (subtask.place != null) {
                    LatLng latLng = new LatLng(subtask.place.geometry.location.latitude, subtask.place.geometry.location.longitude);
                    builder.include(latLng);
                }
            }
        } else {
            if (t.hasAvailablePlaces()) {
                for (Place place : t.availablePlaces()) {
                    LatLng latLng = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);
                    builder.include(latLng);
                }
            } else if(t.place != null && t.place.geometry != null) {
                LatLng latLng = new LatLng(t.place.geometry.location.latitude, t.place.geometry.location.longitude);
                builder.include(latLng);
            } else if(t.location != null) {
                LatLng latLng = new LatLng(t.location.latitude, t.location.longitude);
                builder.include(latLng);
            }
        }

        // A task with no points makes build() throw, which is caught and logged.
        try {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120));
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(bounds.getCenter()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PARENT gets one marker, at the last subtask that has a place. PARENT_PLACES gets one marker
     * per distinct place id; a later subtask with the same id replaces the earlier entry. Other
     * tasks get one marker per available place (with the place set), or else a single marker at
     * the place geometry, falling back to task.location; a task with neither gets none.
     */
    private void addMarkers() {
        for(Task t : tasks) {
            if (t.type() == Task.Type.PARENT) {
                Place place = null;
                for (Task subtask : t.subtasks()) {
                    if(subtask.place != null) {
                        // Overwritten on each match, so the last subtask with a place wins:
                        // subtasks with places A, none, B give one marker at B.
                        place = subtask.place;
                    }
                }
                if (place != null) {
                    MarkerItem markerItem = new MarkerItem();
                    markerItem.setPosition(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
                    markerItem.setTitle(t.title);
                    markerItem.setSnippet(place.name);
                    markerItem.setTask(t);
                    mClusterManager.addItem(markerItem);
                }
            } else if (t.type() == Task.Type.PARENT_PLACES) {
                // One marker per distinct place among the subtasks
                final Map<String, Place> placeMap = new HashMap<>();
                for (Task subtask : t.subtasks()) {
                    if(subtask.place != null) {
                        // Keyed by place id: subtasks at places A, B, A yield two markers, the
                        // entry for A holding the third subtask's Place. HashMap gives the markers
                        // no set order.
                        placeMap.put(subtask.place.id, subtask.place);
                    }
                }
                for (Place place : placeMap.values()) {
                    MarkerItem markerItem = new MarkerItem();
                    markerItem.setPosition(new LatLng(place.geometry.location.latitude, place.geometry.location.longitude));
                    markerItem.setTitle(t.title);
                    markerItem.setSnippet(place.name);
                    markerItem.setTask(t);
                    mClusterManager.addItem(markerItem);
                }
            } else {
                if(t.hasAvailablePlaces()) {
                    for(Place p : t.availablePlaces()) {
                        MarkerItem markerItem = new MarkerItem();
                        markerItem.setPosition(new LatLng(p.geometry.location.latitude, p.geometry.location.longitude));
                        markerItem.setTitle(t.title);
                        markerItem.setSnippet(p.name);
                        markerItem.setTask(t);
                        // Only these items carry a place, which PlaceRemovedEvent and selectMarker
                        // match on.
                        markerItem.setPlace(p);
                        mClusterManager.addItem(markerItem);
                    }
                } else {
                    LatLng location = null;
                    if (t.place != null && t.place.geometry != null) {
                        location = new LatLng(t.place.geometry.location.latitude, t.place.geometry.location.longitude);
                    } else if (t.location != null) {
                        location = new LatLng(t.location.latitude, t.location.longitude);
                    }
                    // A task whose place has no geometry and which has no location gets no marker,
                    // though onCreate kept it.
                    if (location == null) continue;
                    MarkerItem markerItem = new MarkerItem();
                    markerItem.setPosition(location);
                    markerItem.setTitle(t.title);
                    // The snippet comes from the task's place even when the position came from
                    // task.location.
                    if (t.place != null) {
                        markerItem.setSnippet(t.place.name);
                    }
                    markerItem.setTask(t);
                    mClusterManager.addItem(markerItem);
                }
            }
        }
    }

    /**
     * Returns true when the grant already exists; otherwise it asks for ACCESS_FINE_LOCATION under
     * code 100 and returns false, the answer arriving in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(TasksMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws each single item as a bubble from IconGenerator with a Material place pin in the
     * primary colour; clusters keep DefaultClusterRenderer's own drawing.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {
        private final IconGenerator mIconGenerator = new IconGenerator(TasksMapActivity.this);
        private final IconGenerator mClusterIconGenerator = new IconGenerator(TasksMapActivity.this);

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
            // Both generators use the primary colour for their bubble.
            mIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
            mClusterIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary));
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem marker, MarkerOptions markerOptions) {
            // The drawable is built on each call and set as the generator's background, so
            // makeIcon renders the pin; every item gets the same icon.
            IconicsDrawable icon = new IconicsDrawable(TasksMapActivity.this, GoogleMaterial.Icon.gmd_place)
                    .color(ContextCompat.getColor(TasksMapActivity.this, R.color.primary));
            mIconGenerator.setBackground(icon);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));
        }
    }

    /**
     * PARENT_PLACES only fits the camera to all its places and selects no marker. For other tasks
     * the target is the last subtask place (where a parent's marker stands), the first available
     * place, the place geometry or the location, in that order. The marker matched is the first
     * with the same task id; tasks with available places must also match the first place's id.
     * Exceptions are logged and the selection is dropped.
     */
    public void selectMarker(Task task) {
        if (task.type() == Task.Type.PARENT_PLACES) {
            zoomToTask(task);
            return;
        }
        try {
            LatLng location = null;
            // Keeps overwriting so the last subtask place is used, which is where addMarkers put
            // the parent's single marker.
            if (task.type() == Task.Type.PARENT) {
                for (Task subtask : task.subtasks()) {
                    if (subtask.place != null) {
                        location = new LatLng(subtask.place.geometry.location.latitude, subtask.place.geometry.location.longitude);
                    }
                }
            } else {
                if(task.hasAvailablePlaces()) {
                    Place place = task.availablePlaces().get(0);
                    location = new LatLng(place.geometry.location.latitude, place.geometry.location.longitude);
                } else {
                    if (task.place != null && task.place.geometry != null) {
                        location = new LatLng(task.place.geometry.location.latitude, task.place.geometry.location.longitude);
                    } else {
                        location = new LatLng(task.location.latitude, task.location.longitude);
                    }
                }
            }

            // Reached only for a PARENT task none of whose subtasks has a place, which also has no
            // marker.
            if (location == null) {
                return;
            }

            // Needs the cluster manager from the loaded map; a call before then throws inside the
            // try and is logged.
            final Collection<MarkerItem> items = mClusterManager.getAlgorithm().getItems();
            for (MarkerItem item : items) {
                if (item.getTask().id.equals(task.id)) {
                    // Without available places a task has one marker, so the first id match is the
                    // one to open.
                    if(!task.hasAvailablePlaces()) {
                        zoomToLocation(location, item);
                        break;
                    } else {
                        Place place = task.availablePlaces().get(0);
                        // Each available place has its own marker, and only the one for the first
                        // place is opened: for places P1 and P2 the P2 item is skipped and the P1
                        // item is zoomed to.
                        if(item.getPlace() != null && item.getPlace().id.equals(place.id)) {
                            zoomToLocation(location, item);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMap != null) mMap.clear();
        System.gc();
    }
}
