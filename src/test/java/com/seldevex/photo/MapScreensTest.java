/*
 * Robolectric tests of the map screens: the tasks map with its clusters and card strip, a photo
 * task's map, and the single-place map. Before each test the session is set up, and the nearby
 * task ids are fetched and loaded into the shared Storage, where the screens find the tasks. The
 * helpers wait for the asynchronous GoogleMap, read an activity's private fields by reflection,
 * and send a down-up touch pair as a tap.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.seldevex.photo.adapters.TasksAdapter;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.fragments.TasksWidgetFragment;
import com.seldevex.photo.models.MarkerItem;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    @Rule
    public TestHost host = new TestHost();

    private boolean loaded;

    @Before
    public void loadNearbyTasks() throws Exception {
        MainActivityTest.signedInInBerlin();
        // Fetches the ids around the same point as the device. getTasks then loads them, and its
        // callback sets loaded, which the wait polls.
        List<String> ids = Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data();
        Storage.shared().getTasks(ids, tasks -> loaded = true);
        TestHost.waitFor(() -> loaded);
    }

    private static GoogleMap map(SupportMapFragment fragment) {
        // A one-element array lets the callback lambda hand the map out, since a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        TestHost.waitFor(() -> map[0] != null);
        return map[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void tap(View view, Point at) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap without movement. The coordinates
        // are relative to the view that receives them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    /** Job 4: a marker (or a cluster) for each task with a place; a tap on one shows its card. */
    @Test
    public void tasksMapMarksTheTasksAndATapShowsTheCard() throws Exception {
        // Runs only create first, so the events below reach the activity before its cards and
        // markers exist.
        ActivityController<TasksMapActivity> controller = Robolectric.buildActivity(TasksMapActivity.class).create();
        TasksMapActivity activity = controller.get();
        // news that comes before the cards and the markers are there has nothing to change
        activity.onMessageEvent(new UploadCompletedEvent(null));
        // A task with an id the screen has never seen.
        Task gone = new Task();
        gone.id = "t-gone";
        activity.onMessageEvent(new TaskRemovedEvent(gone));
        // The rest of the lifecycle then brings up the map, which builds the markers.
        controller.start().postCreate(null).resume().visible();
        // Polls the private cluster manager field until the screen has built it. Reflection errors
        // fail the test.
        TestHost.waitFor(() -> {
            try {
                return field(activity, "mClusterManager") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ClusterManager<MarkerItem> clusters = field(activity, "mClusterManager");
        DefaultClusterRenderer<MarkerItem> renderer = field(activity, "mClusterRenderer");
        Set<String> marked = new HashSet<>();
        MarkerItem video = null;
        // Collects the task id of every clustered item. The set keeps each id once, however many
        // items share it.
        for (MarkerItem item : clusters.getAlgorithm().getItems()) {
            marked.add(item.getTask().id);
            if (item.getTask().id.equals("t-video-street")) video = item;
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("t-photo-shop", "t-photo-cafe", "t-video-street",
                "t-places-kiosks", "t-parent", "t-parent-places", "t-survey-kiosk")), marked);

        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_content_frame);
        GoogleMap map = map(mapFragment);
        // Zooming to level 18 on the video task's point lets the renderer draw it as its own
        // marker; the wait checks that this marker exists.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(video.getPosition(), 18));
        // An effectively final copy for use in the lambda.
        MarkerItem zoomed = video;
        TestHost.waitFor(() -> renderer.getMarker(zoomed) != null);
        // Taps the marker's screen point, as projected by the map, through the map view's own
        // touch handling.
        tap(mapFragment.getView(), map.getProjection().toScreenLocation(renderer.getMarker(video).getPosition()));

        TasksWidgetFragment widget = (TasksWidgetFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TestHost.waitFor(widget::isVisible);
        List<Task> cards = ((TasksAdapter) ((RecyclerView) widget.getView().findViewById(R.id.tasks_view)).getAdapter()).getTasks();
        int card = cards.indexOf(Storage.shared().getTask("t-video-street"));
        TextView counter = widget.getView().findViewById(R.id.counter);
        // The counter is one-based: card index 2 of 7 reads 3/7.
        assertEquals((card + 1) + "/" + cards.size(), counter.getText().toString());

        // Wraps around to the first card when the tapped card is the last one.
        int next = (card + 1) % cards.size();
        ((RecyclerView) widget.getView().findViewById(R.id.tasks_view)).smoothScrollToPosition(next);
        // Scrolling the strip must update the counter to the new card.
        TestHost.waitFor(() -> ((next + 1) + "/" + cards.size()).equals(counter.getText().toString()));

        // Removing a task must take all of its markers off the cluster manager.
        activity.onMessageEvent(new TaskRemovedEvent(Storage.shared().getTask("t-places-kiosks")));
        for (MarkerItem item : clusters.getAlgorithm().getItems()) {
            assertNotEquals("a removed task keeps none of its markers", "t-places-kiosks", item.getTask().id);
        }
    }

    /** Job 5: the photo task's map shows the task's places or its point, and a tap opens their screen. */
    @Test
    public void photoTaskMapOpensThePlacesOrTheTasksOwnPoint() {
        // The shop task is read from Storage. Its own location is what the first map must pass on.
        Task shop = Storage.shared().getTask("t-photo-shop");
        PhotoTaskActivity pointTask = Robolectric.buildActivity(PhotoTaskActivity.class, new Intent().putExtra("taskId", shop.id)).setup().get();
        SupportMapFragment pointMap = (SupportMapFragment) pointTask.getSupportFragmentManager().findFragmentById(R.id.map_content_frame);
        map(pointMap);
        // A tap near the top-left corner lands on the map rather than on a marker, and opens the
        // location screen.
        tap(pointMap.getView(), new Point(5, 5));
        Intent location = org.robolectric.Shadows.shadowOf(pointTask).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), location.getComponent().getClassName());
        // The task's coordinates travel as the latitude and longitude extras. 0 is the fallback if
        // an extra is absent; values are compared to within 1e-9.
        assertEquals(shop.location.latitude, location.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(shop.location.longitude, location.getDoubleExtra("longitude", 0), 1e-9);

        // Gives the same task object the kiosk task's places. The next screen, opened by the same
        // id, is expected to show them.
        shop.places = Storage.shared().getTask("t-places-kiosks").places;
        PhotoTaskActivity placesTask = Robolectric.buildActivity(PhotoTaskActivity.class, new Intent().putExtra("taskId", shop.id)).setup().get();
        SupportMapFragment placesMap = (SupportMapFragment) placesTask.getSupportFragmentManager().findFragmentById(R.id.map_content_frame);
        GoogleMap map = map(placesMap);
        // Every place must lie inside the visible region, so the camera must be fitted to all of
        // them.
        for (com.seldevex.photo.network.beans.Place place : shop.places) {
            assertTrue(place.id, map.getProjection().getVisibleRegion().latLngBounds.contains(
                    new LatLng(place.geometry.location.latitude, place.geometry.location.longitude)));
        }
        // With places, the same tap opens the places screen instead.
        tap(placesMap.getView(), new Point(5, 5));
        assertEquals(PlacesMapActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(placesTask).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 11: the location screen centres on the point and names the place. */
    @Test
    public void mapScreenCentresOnThePlace() {
        // Coordinates, a task id and a place id, which the screen uses for the camera and the
        // title.
        Intent intent = new Intent()
                .putExtra("taskId", "t-photo-cafe")
                .putExtra("placeId", "p-cafe")
                .putExtra("latitude", 52.5163)
                .putExtra("longitude", 13.3777);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        GoogleMap map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_content_frame));
        // Waits for the camera to settle at zoom 15 before its target is read.
        TestHost.waitFor(() -> map.getCameraPosition().zoom == 15);

        assertEquals(new LatLng(52.5163, 13.3777), map.getCameraPosition().target);
        // The toolbar shows the name of the place given by the ids, not its coordinates.
        assertEquals("Cafe am Markt", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(52.5163, 13.3777)));
    }
}
