package com.seldevex.photo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.seldevex.photo.network.ServiceGenerator;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.Backend;

/**
 * The host's part in the tests: the backend stand-in on the port of the app's api_base_url
 * setting, and a wait that runs the main looper while answers come over the network.
 */
public class TestHost extends ExternalResource {

    public static final String EMAIL = "worker@example.com";
    public static final String PASSWORD = "seldevex-1";

    public Backend backend;

    @Override
    protected void before() throws Throwable {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        backend = Backend.start(port);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this long, so that delayed work and answers on their way arrive. */
    public static void settle(long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Deletes a task's node on the backend, as its operators do. */
    public static void deleteTaskOnBackend(String id) throws IOException {
        new OkHttpClient().newCall(new Request.Builder()
                .url(ServiceGenerator.baseUrl() + "mobile/CustomTasks/" + id + ".json").delete().build()).execute().close();
    }
}
