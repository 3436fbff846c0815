package com.seldevex.photo;

import android.app.Application;

import com.seldevex.photo.database.MyObjectBox;
import com.seldevex.photo.utils.SharedPreferences;

import io.objectbox.BoxStore;

/**
 * Starts what the rest of the app takes for granted: preferences, the ObjectBox store, the task
 * cache and the upload manager.
 */
public class SeldevexApplication extends Application {

    private static SeldevexApplication sharedInstance;

    private BoxStore boxStore;

    public static SeldevexApplication sharedInstance() {
        return sharedInstance;
    }

    public BoxStore getBoxStore() {
        return boxStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        SharedPreferences.init(this);
        boxStore = MyObjectBox.builder().androidContext(this).build();
    }
}
