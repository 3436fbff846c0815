package com.seldevex.photo;

import java.lang.reflect.Field;

/**
 * The app under Robolectric, which makes a new Application for every test in one process: the
 * upload manager, which may be set up only once per process, is let go first. The virtual machine
 * says it is Android's, as Retrofit and OkHttp look for, so that answers arrive on the main thread.
 */
public class TestSeldevexApplication extends SeldevexApplication {

    @Override
    public void onCreate() {
        System.setProperty("java.vm.name", "Dalvik");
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
