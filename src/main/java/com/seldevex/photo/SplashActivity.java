/*
 * Gates app start-up behind a chain of asynchronous checks, then opens either onboarding or the
 * main screen. onCreate stops rooted devices and emulators with a closing dialog that cannot be
 * cancelled. Otherwise setupFirebase makes sure a Firebase user exists, signing in anonymously if
 * needed. setupGandalf then points Gandalf at the download URL of a storage file, and shallIPass
 * lets Gandalf decide whether an update or alert dialog must come first. When no action is needed,
 * or continueLoading is called from an optional-update or alert dialog, youShallPass stores any
 * dynamic-link utmSource and either opens onboarding or refreshes the saved token on a background
 * thread.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.framgia.android.emulator.EmulatorDetector;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.network.Token;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.utils.DeviceUtils;
import com.seldevex.photo.utils.SharedPreferences;
import com.scottyab.rootbeer.RootBeer;

import io.github.btkelly.gandalf.Gandalf;
import io.github.btkelly.gandalf.GandalfCallback;
import io.github.btkelly.gandalf.models.Alert;
import io.github.btkelly.gandalf.models.OptionalUpdate;
import io.github.btkelly.gandalf.models.RequiredUpdate;
import io.github.btkelly.gandalf.utils.ActivityStateUtil;
import io.github.btkelly.gandalf.utils.BootstrapDialogUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity passes itself as the Gandalf dialog listener for optional updates and alerts, so
 * those dialogs can resume start-up through continueLoading.
 */
public class SplashActivity extends AppCompatActivity implements BootstrapDialogUtil.BootstrapDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_loading);

        RootBeer rootBeer = new RootBeer(this);

        // The root check runs synchronously before emulator detection. Returning after the dialog
        // stops every later step, and the progress bar is hidden so only the dialog shows.
        if (rootBeer.isRooted()) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);

            new MaterialDialog.Builder(this)
                    .title("Incompatible device")
                    .content("Sorry, we are not allow to run our application on rooted devices")
                    .negativeText(R.string.close_app_button)
                    .negativeColor(getResources().getColor(R.color.alert_action_button))
                    .cancelable(false)
                    .onNegative((dialog, which) -> {
                        // finish() runs only while Gandalf's utility still reports the activity as
                        // valid.
                        if (ActivityStateUtil.isActivityValid(this)) {
                            finish();
                        }
                    })
                    .show();

            return;
        }

        EmulatorDetector.with(this)
            .setDebug(false)
            .detect(isEmulator -> {
                if (isEmulator) {
                    // The dialog is posted through runOnUiThread so it is built on the main
                    // thread, whichever thread delivers the detection result.
                    runOnUiThread(() -> {
                        new MaterialDialog.Builder(this)
                                .title("Incompatible device")
                                .content("Sorry, we are not allow to run our application on emulator")
                                .negativeText(R.string.close_app_button)
                                .negativeColor(getResources().getColor(R.color.alert_action_button))
                                .cancelable(false)
                                .onNegative((dialog, which) -> {
                                    if (ActivityStateUtil.isActivityValid(SplashActivity.this)) {
                                        finish();
                                    }
                                })
                                .show();
                    });
                } else {
                    setupFirebase();
                }
            });
    }

    private void setupFirebase() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth == null) {
            return;
        }

        // A user who is already signed in skips anonymous sign-in and goes straight to the version
        // check.
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            setupGandalf();
        } else {
            // The listener is registered with the activity as its scope, so it is tied to this
            // activity's lifecycle.
            auth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    setupGandalf();
                    return;
                }

                // The dialog cannot be cancelled, so the user must choose. Retry calls
                // setupFirebase again and repeats the whole sign-in attempt, while close finishes
                // the activity.
                new MaterialDialog.Builder(this)
                    .title("Authorization Failed")
                    .content(task.getException().toString())
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close_app_button)
                    .negativeColor(getResources().getColor(R.color.alert_action_button))
                    .positiveColor(getResources().getColor(R.color.alert_action_button))
                    .cancelable(false)
                    .onNegative((dialog, which) -> {
                        if (ActivityStateUtil.isActivityValid(SplashActivity.this)) {
                            finish();
                        }
                    })
                    .onPositive((dialog, which) -> setupFirebase())
                    .show();
            });
        }
    }

    private void setupGandalf() {
        // This refers to version.json at the root of the default storage bucket.
        StorageReference versionFileReference = FirebaseStorage.getInstance().getReference().child("version.json");

        versionFileReference
            .getDownloadUrl()
            .addOnSuccessListener(uri -> {
                // Gandalf fetches its bootstrap data from this URL, so the URL must be set before
                // shallIPass runs.
                Gandalf.get().setBootstrapUrl(uri.toString());
                shallIPass();
            })
            .addOnFailureListener(e -> {
                // This listener is not bound to the activity. If the activity has dropped below
                // STARTED, no dialog is shown and start-up simply stops here.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                new MaterialDialog.Builder(this)
                    .title("Version check failed")
                    .content(e.toString())
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close_app_button)
                    .negativeColor(getResources().getColor(R.color.alert_action_button))
                    .positiveColor(getResources().getColor(R.color.alert_action_button))
                    .cancelable(false)
                    .onNegative((dialog, which) -> {
                        if (ActivityStateUtil.isActivityValid(this)) {
                            finish();
                        }
                    })
                    .onPositive((dialog, which) -> setupGandalf())
                    .show();
            });
    }

    private void shallIPass() {
        // Every outcome either shows a dialog or continues. The required-update dialog gets no
        // listener, so it never leads back to continueLoading, while the optional-update and alert
        // dialogs pass this activity so they can.
        Gandalf.get().shallIPass(new GandalfCallback() {
            @Override
            public void onRequiredUpdate(RequiredUpdate requiredUpdate) {
                BootstrapDialogUtil.showRequiredUpdateDialog(SplashActivity.this, Gandalf.get(), requiredUpdate);
            }
            @Override
            public void onOptionalUpdate(OptionalUpdate optionalUpdate) {
                BootstrapDialogUtil.showOptionalUpdateDialog(SplashActivity.this, Gandalf.get(), optionalUpdate, SplashActivity.this);
            }
            @Override
            public void onAlert(Alert alert) {
                BootstrapDialogUtil.showAlertDialog(SplashActivity.this, Gandalf.get(), alert, SplashActivity.this);
            }
            @Override
            public void onNoActionRequired() {
                youShallPass();
            }
        });
    }

    private void youShallPass() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(this, pendingDynamicLinkData -> {
                // Null link data means the app was not opened through a dynamic link, so nothing
                // is recorded.
                Uri deepLink = null;
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                }

                if (deepLink == null) {
                    return;
                }

                // The link lookup is not awaited: it runs alongside the navigation below, and its
                // failures are ignored.
                String utmSource = deepLink.getQueryParameter("utmSource");
                if (utmSource != null) {
                    SharedPreferences.environment().put("utmSource", utmSource);

                    Analytics.sharedInstance().setUserProperty("utmsource", utmSource);
                    Analytics.sharedInstance().logEvent("property_update", new Bundle());
                }
            })
            .addOnFailureListener(this, e -> {});

        // With no saved token, the splash stays visible for 1500 ms before onboarding opens. With
        // a token, refreshToken runs on AsyncTask's executor because it makes a blocking network
        // call.
        if (!Token.hasToken()) {
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, OnboardingActivity.class));
                finish();
            }, 1500);
        } else {
            AsyncTask.execute(this::refreshToken);
        }
    }

    @WorkerThread
    protected void refreshToken() {
        // The response stays null when execute throws an IOException, so a network error takes the
        // same path as an unsuccessful HTTP reply.
        Response<BaseResponse<Tokens>> response = null;

        Call<BaseResponse<Tokens>> call = ServiceGenerator
            .createService(SeldevexApi.class, null, null)
            .authorize("refreshToken", Token.refreshToken(), DeviceUtils.getGSFID(this));

        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any failure clears the saved tokens and sends the user to onboarding.
        if (response == null || !response.isSuccessful()) {
            Token.clearToken();

            startActivity(new Intent(this, OnboardingActivity.class));

            finish();
        } else {
            Tokens tokens = response.body().data();

            // A successful refresh saves the new access token and refresh token in place of the
            // old pair.
            Token.saveToken(tokens.accessToken.token, tokens.refreshToken.token);

            String email = SharedPreferences.environment().get("email");
            // The stored email becomes the analytics user id before the main screen opens.
            Analytics.sharedInstance().setUserId(email);

            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Gandalf's dialog utility calls this after an optional-update or alert dialog. Start-up
     * resumes at youShallPass, and the root, emulator, sign-in and version checks are not
     * repeated.
     */
    @Override
    public void continueLoading() {
        youShallPass();
    }
}
