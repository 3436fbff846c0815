/*
 * Robolectric tests of the main task list, run signed in with the device placed in Berlin. Each
 * test opens MainActivity after signedInInBerlin and waits for the list's adapter. The tests then
 * drive the filter dialog, the search view, EventBus events and the lifecycle, and read back the
 * shown task ids from the adapter. signedInInBerlin is public and static because BalanceTest and
 * MapScreensTest use it to set up the same session.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.adapters.TasksListAdapter;
import com.seldevex.photo.events.PlaceRemovedEvent;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.LocationStorage;
import com.seldevex.photo.utils.SharedPreferences;
import com.seldevex.photo.views.ContentLayout;
import com.seldevex.photo.widgets.FilterDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TestHost host = new TestHost();

    /** The session and the device's place that the start gate and sign-in leave behind. */
    public static void signedInInBerlin() throws Exception {
        // Asks the backend for tokens with the password grant and hands them to Api, so later
        // calls from the app and the tests carry this session.
        Tokens tokens = ServiceGenerator.createService(SeldevexApi.class, null, null)
                .authorize(new AuthorizationData().grantType("password").email(TestHost.EMAIL).password(TestHost.PASSWORD))
                .execute().body().data();
        Api.setup(tokens.accessToken.token, tokens.refreshToken.token);
        SharedPreferences.environment().put("email", TestHost.EMAIL);
        // Granted location and a stored fix at 52.52, 13.40 give the nearby search its point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location berlin = new Location("gps");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        LocationStorage.setLocation(berlin);
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openMainScreen() throws Exception {
        signedInInBerlin();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.setup().get();
        list = activity.findViewById(R.id.tasks_view);
        // Only the adapter is awaited. Rows are laid out later by layOut where a test needs them.
        TestHost.waitFor(() -> list.getAdapter() != null);
    }

    private android.view.Menu menu() {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private List<String> shown() {
        List<String> ids = new ArrayList<>();
        // Task ids in adapter order, which is the order the rows appear after the header.
        for (Task task : ((TasksListAdapter) list.getAdapter()).getTasks()) ids.add(task.id);
        return ids;
    }

    /** Job 3: the nearby tasks the user can still do, with their count; filter and search narrow them. */
    @Test
    public void listsNearbyAvailableTasksAndNarrowsThem() {
        // Seven nearby tasks are expected; containsAll checks which ones, not their order.
        assertEquals(7, shown().size());
        assertTrue(shown().containsAll(Arrays.asList("t-photo-shop", "t-photo-cafe", "t-video-street", "t-places-kiosks", "t-parent", "t-parent-places", "t-survey-kiosk")));
        layOut();
        // Row 0 is the count header, so task rows start at 1. The header shows the number of all
        // shown tasks.
        assertEquals("7", ((TextView) list.getChildAt(0).findViewById(R.id.tasks_count)).getText().toString());
        // The row index is one past the task's adapter position because of the header.
        View shopRow = list.getChildAt(1 + shown().indexOf("t-photo-shop"));
        RecyclerView samples = shopRow.findViewById(R.id.samples);
        assertEquals("the row shows its samples", 2, samples.getChildCount());
        // The second sample starts at or after the end of the first, so the samples lie in a row
        // rather than stacked.
        assertTrue("side by side", samples.getChildAt(1).getLeft() >= samples.getChildAt(0).getRight());

        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        // The toggle is taken from the dialog just shown. Later clicks reuse this same view, even
        // while the dialog is closed.
        ViewGroup toggle = ShadowDialog.getLatestDialog().findViewById(R.id.filters_toggle);
        toggle.getChildAt(1).performClick(); // urgent
        activity.onBackPressed();
        // After back, only the urgent shop task is shown.
        assertEquals(Arrays.asList("t-photo-shop"), shown());
        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        toggle.getChildAt(2).performClick(); // ending within a day
        activity.onBackPressed();
        assertEquals(Arrays.asList("t-survey-kiosk"), shown());

        SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
        // The search narrows on top of the day filter. No task matches, so the list is empty and
        // the content layout is in its empty state.
        search.setQuery("menu", true);
        assertTrue(shown().isEmpty());
        assertTrue(((ContentLayout) activity.findViewById(R.id.content_layout)).isEmpty());

        // Switches back to all with the query still set. Opening and closing the filter applies
        // this, leaving only the cafe task, which matches the query.
        toggle.getChildAt(0).performClick(); // all
        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        activity.onBackPressed();
        assertEquals(Arrays.asList("t-photo-cafe"), shown());
        // A removal posted on the default EventBus must drop the task from the narrowed list at
        // once, without a reload.
        EventBus.getDefault().post(new TaskRemovedEvent(Storage.shared().getTask("t-photo-cafe")));
        assertTrue("a removed task leaves the narrowed list", shown().isEmpty());

        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        ShadowDialog.getLatestDialog().onBackPressed(); // the back key closes the filter
        // Idles the main looper so the dialog's dismissal runs before the activity gets the next
        // back press.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue("and the next one leaves the screen", activity.isFinishing());
    }

    private void layOut() {
        // Measures 1080 px wide with a tall height cap, so RecyclerView creates rows for the
        // header and all seven tasks.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
    }

    /** Job 3: a survey row opens the survey. */
    @Test
    public void surveyRowOpensTheSurvey() {
        layOut();
        // Clicks the survey task's row, one past its adapter position because of the header.
        list.getChildAt(1 + shown().indexOf("t-survey-kiosk")).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), opened.getComponent().getClassName());
        // The task id travels as the taskId extra.
        assertEquals("t-survey-kiosk", opened.getStringExtra("taskId"));
    }

    /** Job 3: what happens while a task screen is on top reaches the list: a finished place, a deleted task. */
    @Test
    public void listFollowsTheTaskScreensOnTop() throws Exception {
        // Stops the list first, as it would be with a task screen on top.
        controller.pause().stop();
        Task kiosks = Storage.shared().getTask("t-places-kiosks");
        // Posts the removal of one of the kiosk task's places while the list is stopped.
        EventBus.getDefault().post(new PlaceRemovedEvent(kiosks, kiosks.place("p-kiosk-2")));
        TestHost.deleteTaskOnBackend("t-photo-shop");
        // The deletion must reach the shared Storage, which the wait checks, before the list comes
        // back.
        TestHost.waitFor(() -> Storage.shared().getTask("t-photo-shop") == null);
        // Restarting and resuming must make the list show both changes.
        controller.restart().resume();

        assertTrue(shown().contains("t-places-kiosks"));
        // Only p-kiosk-1 is left available on the task object read from Storage.
        assertEquals("p-kiosk-1", kiosks.availablePlaces().get(0).id);
        assertEquals(1, kiosks.availablePlacesCount());
        assertTrue(!shown().contains("t-photo-shop"));
    }

    /** Job 3: after a failed load, Retry loads the list and the error overlay leaves it. */
    @Test
    public void retryAfterAFailedLoadClearsTheOverlay() {
        // Denying location makes the first load fail, which the content layout shows as its error
        // state.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers the activity's own permission request, using its request code, with a denial.
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ContentLayout content = denied.findViewById(R.id.content_layout);
        assertTrue(content.isError());

        // Granting before Retry lets the second attempt get a location and load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        denied.findViewById(R.id.error_button).performClick();
        TestHost.waitFor(content::isContent);
        // Waits on a little so the error overlay has finished hiding before its visibility is
        // checked.
        TestHost.settle(300);
        assertEquals(View.GONE, denied.findViewById(R.id.error_layout).getVisibility());
    }
}
