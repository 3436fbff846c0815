/* Stand-in for Cloud Storage for Firebase (not served): a file in the bucket; see FirebaseStorage. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StorageReference {

    private static final Executor NETWORK = Executors.newCachedThreadPool();

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(bucket, path.isEmpty() ? name : path + "/" + name);
    }

    /** The file's URL; fails when the file is missing or the bucket does not answer. */
    public Task<Uri> getDownloadUrl() {
        String url = bucket + path;
        return Tasks.call(NETWORK, () -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || "null".equals(response.body().string().trim())) {
                    throw new IOException("Object does not exist at location " + path);
                }
            }
            return Uri.parse(url);
        });
    }
}
