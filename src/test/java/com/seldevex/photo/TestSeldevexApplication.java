package com.seldevex.photo;

import java.lang.reflect.Field;

/**
 * The app under Robolectric, which makes a new Application for every test in one process: the
 * upload manager, which may be set up only once per process, is let go first.
 */
public class TestSeldevexApplication extends SeldevexApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = UploadManager.class.getDeclaredField("sharedInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
