/*
 * Checks the parent-task and place-map screens against tasks loaded near one fixed location. Setup
 * signs in, fetches nearby tasks synchronously and feeds them to the shared Storage, then waits
 * for its callback, so each screen finds its task there by id. The tests read what the screens
 * show through their adapters. They reach private fields of the map fragment and the map by
 * reflection, so renaming those fields breaks the tests at run time.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.seldevex.photo.adapters.TasksAdapter;
import com.seldevex.photo.fragments.PlacesMapFragment;
import com.seldevex.photo.fragments.PlacesWidgetFragment;
import com.seldevex.photo.models.MarkerItem;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentAndPlacesTest {

    @Rule
    public TestHost host = new TestHost();

    @Before
    public void loadNearbyTasks() throws Exception {
        MainActivityTest.signedInInBerlin();
        // A one-element array lets the lambda set a flag, since a captured local boolean must be
        // effectively final; waitFor polls it until Storage has taken the tasks.
        boolean[] loaded = new boolean[1];
        Storage.shared().getTasks(Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data(), t -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
    }

    /**
     * Returns the task ids in adapter order; the cast assumes the list is backed by a
     * TasksAdapter.
     */
    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (Task task : ((TasksAdapter) list.getAdapter()).getTasks()) ids.add(task.id);
        return ids;
    }

    /** Job 8: the parent task lists the subtasks the user can do. */
    @Test
    public void parentTaskListsItsAvailableSubtasks() {
        ParentTaskActivity activity = Robolectric.buildActivity(ParentTaskActivity.class,
                new Intent().putExtra("taskId", "t-parent")).setup().get();
        // Right after setup the list may not exist yet or may have no adapter, so both are
        // awaited. The ids are compared as sets because only membership matters, not order.
        TestHost.waitFor(() -> activity.findViewById(R.id.tasks_view) != null
                && ((RecyclerView) activity.findViewById(R.id.tasks_view)).getAdapter() != null);
        assertEquals(new HashSet<>(Arrays.asList("t-parent-photo", "t-parent-survey")),
                new HashSet<>(ids(activity.findViewById(R.id.tasks_view))));
    }

    /** Job 9: a marker per place still available, and the card of the nearest one. */
    @Test
    public void placesMapMarksAvailablePlacesAndShowsTheNearest() throws Exception {
        PlacesMapActivity activity = Robolectric.buildActivity(PlacesMapActivity.class,
                new Intent().putExtra("taskId", "t-places-kiosks")).setup().get();
        // The map fragment is found by type among the activity's fragments. The place cards live
        // in its child fragment manager and are awaited until they are visible.
        PlacesMapFragment map = (PlacesMapFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlacesMapFragment).findFirst().orElse(null);
        TestHost.waitFor(() -> {
            Fragment cards = map.getChildFragmentManager().findFragmentById(R.id.content_frame);
            return cards != null && cards.isVisible();
        });
        PlacesWidgetFragment cards = (PlacesWidgetFragment) map.getChildFragmentManager().findFragmentById(R.id.content_frame);
        // p-kiosk-2 is expected as the first selection, being the place nearest to the user.
        assertEquals("p-kiosk-2", cards.getSelected().id);

        // Both places are in the fragment's list, but only p-kiosk-1 is in the cluster manager,
        // because the nearest place is drawn as its own marker outside clustering.
        Field places = PlacesMapFragment.class.getDeclaredField("places");
        places.setAccessible(true);
        List<String> marked = new ArrayList<>();
        for (Place place : (List<Place>) places.get(map)) marked.add(place.id);
        assertEquals(Arrays.asList("p-kiosk-1", "p-kiosk-2"), marked);
        Field clusters = PlacesMapFragment.class.getDeclaredField("mClusterManager");
        clusters.setAccessible(true);
        List<String> clustered = new ArrayList<>();
        for (MarkerItem item : ((ClusterManager<MarkerItem>) clusters.get(map)).getAlgorithm().getItems()) clustered.add(item.getPlace().id);
        assertEquals("the nearest one has its own marker", Arrays.asList("p-kiosk-1"), clustered);
        assertEquals("a card for each place still open", 2, ((RecyclerView) cards.getView().findViewById(R.id.places)).getAdapter().getItemCount());
        assertEquals(2, Storage.shared().getTask("t-places-kiosks").availablePlacesCount());

        // After the map settles, its markers are read from the map object, and exactly one of them
        // may carry the closest_to_you snippet.
        TestHost.settle(500);
        Field mapField = com.seldevex.photo.fragments.MapFragment.class.getDeclaredField("mMap");
        mapField.setAccessible(true);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        int closest = 0;
        for (Marker marker : (List<Marker>) markers.get(mapField.get(map))) {
            if (activity.getString(R.string.closest_to_you).equals(marker.getSnippet())) closest++;
        }
        assertEquals(1, closest);

        // Removing the selected place must move the selection to a card that remains, here
        // p-kiosk-1.
        Task kiosks = Storage.shared().getTask("t-places-kiosks");
        map.removePlace(kiosks, kiosks.place("p-kiosk-2"));
        assertEquals("the selection moves to a card still there", "p-kiosk-1", cards.getSelected().id);
    }

    /** Job 10: a place card of a parent task with places opens the subtasks at that place. */
    @Test
    public void placeCardOpensTheSubtasksAtThatPlace() {
        ParentPlacesMapActivity activity = Robolectric.buildActivity(ParentPlacesMapActivity.class,
                new Intent().putExtra("taskId", "t-parent-places")).setup().get();
        // The cards are awaited until the list has laid out a child, because the first child view
        // is read and clicked below.
        TestHost.waitFor(() -> activity.findViewById(R.id.places) != null
                && ((RecyclerView) activity.findViewById(R.id.places)).getChildCount() > 0);
        RecyclerView cards = activity.findViewById(R.id.places);
        Place first = ((com.seldevex.photo.adapters.ParentPlacesWidgetAdapter) cards.getAdapter()).getPlace(0);
        // The header holding the title and the counter is the list's parent view, and the first
        // card hides its action view.
        View header = (View) cards.getParent();
        assertEquals("Pharmacy chain check", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("1/2", ((TextView) header.findViewById(R.id.counter)).getText().toString());
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.action_view).getVisibility());
        cards.getChildAt(0).performClick();

        // The click queues an intent for ParentPlacesTaskActivity, which is then built with that
        // same intent to check what the card passed on.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParentPlacesTaskActivity.class.getName(), opened.getComponent().getClassName());
        ParentPlacesTaskActivity list = Robolectric.buildActivity(ParentPlacesTaskActivity.class, opened).setup().get();
        TestHost.waitFor(() -> list.findViewById(R.id.tasks_view) != null);
        List<String> shown = ids(list.findViewById(R.id.tasks_view));
        assertTrue(!shown.isEmpty());
        // Every listed subtask must belong to the clicked place. The expected count depends on
        // which place comes first: 2 subtasks when it is p-pharmacy-a, 1 otherwise.
        for (String id : shown) assertEquals(first.id, Storage.shared().getTask(id).place.id);
        assertEquals(first.id.equals("p-pharmacy-a") ? 2 : 1, shown.size());
    }
}
