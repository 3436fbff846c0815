/*
 * Boots the app as far as it goes on its own. It starts the launch intent, then follows up to five
 * further started activities, giving each up to three seconds to start the next. It prints the
 * text of every visible non-empty text view on the last screen and on a dialog that is still
 * showing. It then draws both into one picture.
 */
package com.seldevex.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the host's part and no more. With the backend stand-in running, it launches
 * the manifest's launcher activity, follows the screens it starts, and prints the screen that shows
 * with its texts; a PNG of it goes to target/screens. Not part of the tests: run it with
 * mvn -B test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, so the manifest decides the first
        // screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch);
        // Caps the hops at five, so screens that keep starting each other cannot loop forever.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) break;
            screen = show(next);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is left out of both the printout and the picture.
        if (dialog != null && !dialog.isShowing()) dialog = null;

        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        if (dialog != null) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println("Picture: " + save(screen, dialog));
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waits until the screen starts another one or three seconds pass, whichever comes first.
        // A screen that starts nothing costs the full three seconds.
        long until = System.currentTimeMillis() + 3000;
        TestHost.waitFor(() -> System.currentTimeMillis() > until || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order, so the texts print roughly from top to bottom of the
            // view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String save(Activity screen, Dialog dialog) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode lets the draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen with translucent black, then draws the dialog window centred over
            // it.
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Named after the screen class, so a later run that ends on the same screen overwrites the
        // picture.
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
