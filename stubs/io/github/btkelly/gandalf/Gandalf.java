/*
 * Stand-in for Gandalf (a version-check library, not served). install() gives it the app; the
 * check reads the bootstrap file at the bootstrap URL, {"android": {"requiredUpdate":
 * {"minimumVersion", "message"}, "optionalUpdate": {"optionalVersion", "message"}, "alert":
 * {"message", "blocking"}}} (each part optional), and compares the app's versionCode with it.
 */
package io.github.btkelly.gandalf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.btkelly.gandalf.models.Alert;
import io.github.btkelly.gandalf.models.OptionalUpdate;
import io.github.btkelly.gandalf.models.RequiredUpdate;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Gandalf {

    private static Gandalf instance;

    private final Context context;
    private String bootstrapUrl;

    private Gandalf(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void install(Context context) {
        instance = new Gandalf(context);
    }

    /** Throws until install() has run. */
    public static Gandalf get() {
        if (instance == null) throw new IllegalStateException("Gandalf is not installed");
        return instance;
    }

    public Gandalf setBootstrapUrl(String bootstrapUrl) {
        this.bootstrapUrl = bootstrapUrl;
        return this;
    }

    /**
     * Reads the bootstrap file and tells the callback on the main thread. A file that cannot be
     * read lets the app pass, as the check must not lock users out when its server is away.
     */
    public void shallIPass(GandalfCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JsonObject android = null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(bootstrapUrl).build()).execute()) {
                if (response.isSuccessful()) {
                    android = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("android");
                }
            } catch (IOException | RuntimeException unreadable) {
                android = null;
            }
            JsonObject bootstrap = android;
            main.post(() -> decide(bootstrap, callback));
        }, "gandalf").start();
    }

    private void decide(JsonObject bootstrap, GandalfCallback callback) {
        int version = versionCode();
        if (bootstrap != null && bootstrap.has("requiredUpdate")) {
            JsonObject required = bootstrap.getAsJsonObject("requiredUpdate");
            if (version < required.get("minimumVersion").getAsInt()) {
                callback.onRequiredUpdate(new RequiredUpdate(required.get("minimumVersion").getAsInt(), required.get("message").getAsString()));
                return;
            }
        }
        if (bootstrap != null && bootstrap.has("optionalUpdate")) {
            JsonObject optional = bootstrap.getAsJsonObject("optionalUpdate");
            if (version < optional.get("optionalVersion").getAsInt()) {
                callback.onOptionalUpdate(new OptionalUpdate(optional.get("optionalVersion").getAsInt(), optional.get("message").getAsString()));
                return;
            }
        }
        if (bootstrap != null && bootstrap.has("alert")) {
            JsonObject alert = bootstrap.getAsJsonObject("alert");
            callback.onAlert(new Alert(alert.get("message").getAsString(), alert.has("blocking") && alert.get("blocking").getAsBoolean()));
            return;
        }
        callback.onNoActionRequired();
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
