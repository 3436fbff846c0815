/*
 * Runs Storage against the test backend under Robolectric, with TestHost as a JUnit rule. Before
 * each test the code logs in with the test account, gives the tokens to Api, fetches the ids of
 * tasks near one point, and waits until Storage.shared().getTasks has called back with the list
 * kept in loaded. The tests then check three things: how that list nests subtasks and carries
 * counters, that a task deleted on the backend is dropped and announced on the default EventBus,
 * and that losing a template still gives a single list callback.
 */
package com.seldevex.photo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevex.photo.TestHost;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.network.beans.Tokens;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Null until the getTasks callback runs; the setup polls it to know when loading has ended.
     */
    private List<Task> loaded;
    /**
     * Filled by onTaskRemoved only while this instance is registered on the default EventBus.
     */
    private final List<Task> removed = new ArrayList<>();

    @Subscribe
    public void onTaskRemoved(TaskRemovedEvent event) {
        removed.add(event.getTask());
    }

    @Before
    public void loadNearbyTasks() throws Exception {
        Tokens tokens = ServiceGenerator.createService(SeldevexApi.class, null, null)
                .authorize(new AuthorizationData().grantType("password").email(TestHost.EMAIL).password(TestHost.PASSWORD))
                .execute().body().data();
        // Api's later calls use these tokens, so it must be set up before nearbyTasks is called.
        Api.setup(tokens.accessToken.token, tokens.refreshToken.token);
        List<String> ids = Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data();
        Storage.shared().getTasks(ids, tasks -> loaded = tasks);
        TestHost.waitFor(() -> loaded != null);
    }

    /**
     * Searches only the given list, not the nested subtasks, and gives the first match or null; so
     * a subtask is never found in loaded.
     */
    private static Task find(List<Task> tasks, String id) {
        for (Task t : tasks) if (t.id.equals(id)) return t;
        return null;
    }

    @Test
    public void nearbyTasksLoadNestedWithTheirCounters() {
        assertNull("far away", Storage.shared().getTask("t-photo-munich"));
        assertNull("templates stay out of the list", find(loaded, "tpl-menu"));
        assertNotNull("but can be looked up", Storage.shared().getTask("tpl-menu"));
        assertNull("subtasks are nested", find(loaded, "t-parent-photo"));
        assertEquals(2, find(loaded, "t-parent").subtasks().size());

        Task shop = find(loaded, "t-photo-shop");
        assertEquals(2.5, shop.price, 0.0001);
        assertEquals(10, shop.userAvailableCount);
        assertEquals(1, Storage.shared().getTask("t-parent-photo").finishedCount);
        assertEquals(2, Storage.shared().getPlace("t-places-kiosks", "p-kiosk-1").userAvailableCount);
        assertTrue(find(loaded, "t-survey-done") == null);

        // A bare task that names t-parent as its parent. After updateTask it counts among
        // t-parent's subtasks, which go from 2 to 3, and it leaves the top level.
        Task moved = new Task();
        moved.id = "t-photo-cafe";
        moved.type = "photo uploading";
        moved.parentId = "t-parent";
        Storage.shared().updateTask(moved);
        assertEquals(3, find(Storage.shared().tasks(), "t-parent").subtasks().size());
        assertNull("an adopted task leaves the top of the list", find(Storage.shared().tasks(), "t-photo-cafe"));
    }

    /** Job 20: a task deleted on the backend leaves Storage and its screens hear of it. */
    @Test
    public void taskDeletedOnTheBackendIsRemoved() throws Exception {
        // Registered before the deletion so the event is not missed. Unregistered in finally so a
        // failed wait leaves no subscriber on the shared bus.
        EventBus.getDefault().register(this);
        try {
            TestHost.deleteTaskOnBackend("t-photo-shop");
            TestHost.waitFor(() -> !removed.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("t-photo-shop", removed.get(0).id);
        assertNull(Storage.shared().getTask("t-photo-shop"));
        assertFalse(Storage.shared().tasks().contains(removed.get(0)));
    }

    /** Job 3: a task whose template is gone still lets the list show, once. */
    @Test
    public void missingTemplateStillLoadsTheListOnce() throws Exception {
        TestHost.deleteTaskOnBackend("tpl-menu");
        // A one-element array lets the callback lambda count its calls, which a local int could
        // not do inside it.
        int[] calls = new int[1];
        Storage.shared().getTasks(Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data(), tasks -> calls[0]++);
        TestHost.waitFor(() -> calls[0] > 0);
        // Waits on after the first call, so that any second call would be counted before the check
        // for exactly one.
        TestHost.settle(500);
        assertEquals(1, calls[0]);
    }
}
