package com.seldevex.photo.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.network.beans.Task;

/**
 * The app's analytics events, sent to Firebase Analytics.
 */
public class Analytics {

    public static FirebaseAnalytics sharedInstance() {
        return FirebaseAnalytics.getInstance(SeldevexApplication.sharedInstance());
    }

    public static void trackEvent(String event) {
        sharedInstance().logEvent(event, new Bundle());
    }

    /** The task's id and name, and its parent's name; a null task sends the event alone. */
    public static void trackEvent(String event, Task task) {
        Bundle params = new Bundle();
        if (task != null) {
            params.putString("task_id", task.id);
            params.putString("task_name", task.title);
            if (task.parentId != null) {
                params.putString("parent_id", task.parentId);
            }
        }
        sharedInstance().logEvent(event, params);
    }

    public static void trackEvent(String event, Bundle params) {
        sharedInstance().logEvent(event, params);
    }
}
