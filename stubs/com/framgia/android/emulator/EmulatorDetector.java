/*
 * Stand-in for android-emulator-detector (not served): tells whether the app runs on an emulator,
 * from the build properties that emulators set and the files that only emulators have. The checks
 * run off the main thread; the listener hears the answer on the main thread.
 */
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
            "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd", "/system/bin/nox-prop",
            "/system/bin/androVM-prop", "/system/bin/microvirt-prop"
    };

    private boolean debug;

    private EmulatorDetector() {
    }

    /**
     * The context is dropped here and only build properties and files are checked; the library
     * keeps the context for its further checks, such as telephony.
     */
    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean emulator = checkBuild() || checkFiles();
            if (debug) Log.d("EmulatorDetector", "emulator: " + emulator);
            main.post(() -> listener.onResult(emulator));
        }, "emulator-detector").start();
    }

    private static boolean checkBuild() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.toLowerCase().contains("emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.startsWith("sdk_gphone")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu") || Build.HARDWARE.contains("vbox86");
    }

    private static boolean checkFiles() {
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
