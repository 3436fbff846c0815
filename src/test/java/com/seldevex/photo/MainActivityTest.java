package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.adapters.TasksListAdapter;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.utils.LocationStorage;
import com.seldevex.photo.utils.SharedPreferences;
import com.seldevex.photo.views.ContentLayout;
import com.seldevex.photo.widgets.FilterDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Tokens tokens = ServiceGenerator.createService(SeldevexApi.class, null, null)
                .authorize(new AuthorizationData().grantType("password").email(TestHost.EMAIL).password(TestHost.PASSWORD))
                .execute().body().data();
        Api.setup(tokens.accessToken.token, tokens.refreshToken.token);
        SharedPreferences.environment().put("email", TestHost.EMAIL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location berlin = new Location("gps");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        LocationStorage.setLocation(berlin);
    }

    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openMainScreen() throws Exception {
        signedInInBerlin();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.tasks_view);
        TestHost.waitFor(() -> list.getAdapter() != null);
    }

    private android.view.Menu menu() {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private List<String> shown() {
        List<String> ids = new ArrayList<>();
        for (Task task : ((TasksListAdapter) list.getAdapter()).getTasks()) ids.add(task.id);
        return ids;
    }

    /** Job 3: the nearby tasks the user can still do, with their count; filter and search narrow them. */
    @Test
    public void listsNearbyAvailableTasksAndNarrowsThem() {
        assertEquals(6, shown().size());
        assertTrue(shown().containsAll(Arrays.asList("t-photo-shop", "t-photo-cafe", "t-video-street", "t-places-kiosks", "t-parent", "t-parent-places")));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        assertEquals("6", ((TextView) list.getChildAt(0).findViewById(R.id.tasks_count)).getText().toString());

        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        ViewGroup toggle = ShadowDialog.getLatestDialog().findViewById(R.id.filters_toggle);
        toggle.getChildAt(1).performClick(); // urgent
        activity.onBackPressed();
        assertEquals(Arrays.asList("t-photo-shop"), shown());

        SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
        search.setQuery("menu", true);
        assertTrue(shown().isEmpty());
        assertTrue(((ContentLayout) activity.findViewById(R.id.content_layout)).isEmpty());

        toggle.getChildAt(0).performClick(); // all
        activity.onOptionsItemSelected(menu().findItem(R.id.action_filter));
        activity.onBackPressed();
        assertEquals(Arrays.asList("t-photo-cafe"), shown());
    }
}
