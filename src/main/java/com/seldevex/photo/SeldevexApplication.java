package com.seldevex.photo;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.seldevex.photo.database.MyObjectBox;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.SharedPreferences;

import io.github.btkelly.gandalf.Gandalf;
import io.objectbox.BoxStore;

import net.gotev.uploadservice.UploadService;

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
        FirebaseApp.initializeApp(this);
        // first user of the database: it turns persistence off before any other use
        Storage.init(this);
        UploadService.NAMESPACE = BuildConfig.APPLICATION_ID;
        // also creates the "seldevex" notification channel that push messages use
        UploadManager.init(this);
        // the version check of the start screen compares this app's version
        Gandalf.install(this);
    }
}
