/*
 * Stand-in for Cloud Storage for Firebase (not served; the real one needs Google's servers). Files
 * are served by the backend stand-in at the FirebaseApp's storage bucket URL.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket.endsWith("/") ? bucket : bucket + "/";
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(FirebaseApp.getInstance().getOptions().getStorageBucket());
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
