package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.scottyab.rootbeer.RootBeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Job 1: the gate ends where its checks decide. On a rooted device (RootBeer finds su, as on
     * these machines) it stops at the root dialog and nothing after it runs; otherwise a user
     * with no session goes on to onboarding.
     */
    @Test
    public void startGateEndsWhereItsChecksDecide() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        if (new RootBeer(splash).isRooted()) {
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Incompatible device", dialog.getTitleView().getText().toString());
            TestHost.waitFor(() -> true);
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
            assertEquals(true, splash.isFinishing());
        } else {
            TestHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
