/*
 * Stand-in for Firebase Authentication (not served; the real one needs Google's servers). Only
 * anonymous sign-in is used: it creates a user with a random id, kept in the app's preferences so
 * that the user stays signed in across starts, as Firebase keeps it.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAuth {

    private static final String UID = "anonymousUid";

    private final SharedPreferences preferences;

    private FirebaseAuth(Context context) {
        preferences = context.getSharedPreferences("firebase-auth", Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The signed-in user, or null before the first sign-in. */
    public FirebaseUser getCurrentUser() {
        String uid = preferences.getString(UID, null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = getCurrentUser();
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString());
            preferences.edit().putString(UID, user.getUid()).apply();
        }
        FirebaseUser signedIn = user;
        return Tasks.forResult(() -> signedIn);
    }
}
