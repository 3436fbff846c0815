/*
 * Drives the onboarding screen end to end under Robolectric. Each test starts from the sign-in
 * form, reached by swiping past the intro, types into the form's TextInputLayout fields and
 * submits, then waits on the host rule for the backend's answer. Sign-in, registration and the
 * password reset link are checked through field errors, dialogs, the next started activity, and
 * the stored token and email. Waits poll with peekNextStartedActivity, which leaves the intent
 * queued, so the later getNextStartedActivity still finds and consumes it.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.seldevex.photo.network.Token;
import com.seldevex.photo.utils.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Rule
    public TestHost host = new TestHost();

    private OnboardingActivity activity;

    /**
     * Three left swipes move the pager on to the form. The assertion fails the setup early if
     * three swipes do not reveal the form, rather than letting each test fail later on a hidden
     * field.
     */
    @Before
    public void swipeThroughTheIntro() {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        View pages = activity.findViewById(R.id.onboarding);
        for (int i = 0; i < 3; i++) swipeLeft(pages);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_container).getVisibility());
    }

    /**
     * Builds one fling from x 600 to x 100 at a fixed y of 300 within 50 ms: a down, two moves and
     * an up. All four share the same down time, so the view reads them as a single gesture.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /**
     * Sets the text of the EditText inside the layout with the given id; the cast fails if that id
     * is not a TextInputLayout.
     */
    private void type(int field, String text) {
        ((TextInputLayout) activity.findViewById(field)).getEditText().setText(text);
    }

    private void signIn(String email, String password) {
        type(R.id.email, email);
        type(R.id.password, password);
        activity.findViewById(R.id.submit).performClick();
    }

    /** Job 2: a refused sign-in keeps the form with the backend's message; the right one goes on. */
    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() {
        // A wrong password must keep the user on the form. The backend's message shows as the
        // password field's error, and no activity is queued.
        signIn(TestHost.EMAIL, "wrong-password");
        TestHost.waitFor(() -> ((TextInputLayout) activity.findViewById(R.id.password)).getError() != null);
        assertEquals("Wrong email or password", ((TextInputLayout) activity.findViewById(R.id.password)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same activity is reused, so the right password also proves the form recovers after a
        // refusal. Success starts MainActivity, stores a token and saves the email in the
        // environment preferences.
        signIn(TestHost.EMAIL, TestHost.PASSWORD);
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Token.hasToken());
        assertEquals(TestHost.EMAIL, SharedPreferences.environment().get("email"));
    }

    @Test
    public void registeredAccountCanSignIn() {
        // Switching mode shows the registration fields. An empty password is caught on the client,
        // so its error is read at once without a wait.
        activity.findViewById(R.id.switch_mode).performClick();
        type(R.id.name, "New Worker");
        signIn("new.worker@example.com", "");
        assertEquals(activity.getString(R.string.field_required), ((TextInputLayout) activity.findViewById(R.id.password)).getError().toString());

        signIn("new.worker@example.com", "a-new-password");
        // After a successful registration the form hides the registration fields again and stays
        // open, so the same credentials must be submitted a second time to sign in.
        TestHost.waitFor(() -> activity.findViewById(R.id.registration_fields).getVisibility() == View.GONE);

        signIn("new.worker@example.com", "a-new-password");
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** Job 2: "Forgot password" sends a link that sets a new password once; the old one is refused. */
    @Test
    public void resetLinkSetsANewPassword() {
        // The reset request uses the email typed in the form. The link is the newest entry in the
        // backend's outbox, and it must resolve to this activity through its intent filter.
        type(R.id.email, TestHost.EMAIL);
        activity.findViewById(R.id.forgot_password).performClick();
        TestHost.waitFor(() -> !host.backend.outbox().isEmpty());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(host.backend.outbox().get(host.backend.outbox().size() - 1)));
        assertEquals(OnboardingActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // A second activity opened from the link shows only the password field. After saving, the
        // email field returns and a dialog confirms the change.
        OnboardingActivity reset = Robolectric.buildActivity(OnboardingActivity.class, link).setup().get();
        TestHost.waitFor(() -> reset.findViewById(R.id.email).getVisibility() == View.GONE);
        ((TextInputLayout) reset.findViewById(R.id.password)).getEditText().setText("a-new-secret");
        reset.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> reset.findViewById(R.id.email).getVisibility() == View.VISIBLE);
        assertEquals(reset.getString(R.string.password_changed), dialogText());

        // Back on the first screen, the old password is now refused and the new one starts the
        // next activity.
        signIn(TestHost.EMAIL, TestHost.PASSWORD);
        TestHost.waitFor(() -> ((TextInputLayout) activity.findViewById(R.id.password)).getError() != null);
        signIn(TestHost.EMAIL, "a-new-secret");
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Opening the same link a second time must end in the "already been used" dialog, so the
        // link sets a password only once.
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class, link).setup().get();
        TestHost.waitFor(() -> again.findViewById(R.id.email).getVisibility() == View.GONE);
        ((TextInputLayout) again.findViewById(R.id.password)).getEditText().setText("another-secret");
        again.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("already been used"));
    }
}
