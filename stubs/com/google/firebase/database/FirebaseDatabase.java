/*
 * Stand-in for Firebase Realtime Database (not served; the real one needs Google's servers). The
 * tree lives on the backend stand-in, read and written over its REST form (<url>/<path>.json) at the
 * FirebaseApp's database URL. Listeners poll their location once a second and get the value on the
 * main thread whenever it changes; ".info/connected" tells whether the backend answers.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final OkHttpClient http = new OkHttpClient();
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "firebase-database");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Watch> watches = new CopyOnWriteArrayList<>();

    /** A listener on a path with the last value it was given (null before the first). */
    private static final class Watch {
        final DatabaseReference ref;
        final ValueEventListener listener;
        JsonElement last;

        Watch(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        executor.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Nothing is cached on the device, so there is nothing to turn off. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    String url(String path) {
        String base = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        return (base.endsWith("/") ? base : base + "/") + path + ".json";
    }

    /** The value at path, JsonNull when there is none; ".info/connected" is whether the backend answers. */
    JsonElement read(String path) throws IOException {
        if (path.equals(".info/connected")) {
            try (Response response = http.newCall(new Request.Builder().url(url("version")).build()).execute()) {
                return JsonParser.parseString(String.valueOf(response.code() < 500));
            } catch (IOException offline) {
                return JsonParser.parseString("false");
            }
        }
        try (Response response = http.newCall(new Request.Builder().url(url(path)).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " reading " + path);
            String body = response.body().string();
            return body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        }
    }

    void write(String path, JsonElement value) throws IOException {
        RequestBody body = RequestBody.create(MediaType.get("application/json"), value.toString());
        try (Response response = http.newCall(new Request.Builder().url(url(path)).put(body).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " writing " + path);
        }
    }

    void readOnce(DatabaseReference ref, ValueEventListener listener) {
        executor.execute(() -> {
            try {
                JsonElement value = read(ref.path);
                main.post(() -> listener.onDataChange(new DataSnapshot(ref.getKey(), value)));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage()))));
            }
        });
    }

    void watch(DatabaseReference ref, ValueEventListener listener) {
        watches.add(new Watch(ref, listener));
        executor.execute(this::poll);
    }

    void unwatch(ValueEventListener listener) {
        watches.removeIf(w -> w.listener == listener);
    }

    /** One read per watched path; a listener hears of a value that differs from its last one. */
    private void poll() {
        Map<String, JsonElement> values = new HashMap<>();
        for (Watch w : watches) {
            try {
                JsonElement value = values.get(w.ref.path);
                if (value == null) {
                    value = read(w.ref.path);
                    values.put(w.ref.path, value);
                }
                if (!Objects.equals(value, w.last)) {
                    w.last = value;
                    JsonElement given = value;
                    main.post(() -> {
                        if (watches.contains(w)) w.listener.onDataChange(new DataSnapshot(w.ref.getKey(), given));
                    });
                }
            } catch (IOException | RuntimeException offline) {
                // the backend does not answer: listeners keep their last value, as when offline
            }
        }
    }
}
