/*
 * Turns an email-verification Firebase Dynamic Link into a server call. The link is resolved from
 * the launching intent, its last path segment is sent as the token, and the outcome is shown in a
 * dialog whose button closes the screen. If no link resolves, or resolution fails, the activity
 * finishes without sending any request. Every callback checks that the activity is still valid
 * before it touches dialogs or finishes.
 */
package com.seldevex.photo;

import android.net.Uri;
import android.os.Bundle;


import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.utils.Progress;

import io.github.btkelly.gandalf.utils.ActivityStateUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyEmailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_email);

        // Resolution is asynchronous. Both listeners are registered with this activity, so Play
        // services removes them when the activity stops and a late result is not delivered.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, data -> {
                    Uri deepLink;
                    // A null result means the intent carried no dynamic link, and it is handled
                    // the same way as a result that has no link.
                    if (data != null) {
                        // Get deep link from result (may be null if no link is found)
                        deepLink = data.getLink();
                    } else {
                        deepLink = null;
                    }

                    if (deepLink == null) {
                        finish();
                        return;
                    }

                    // The token is the last segment of the link path, so a link ending in
                    // /verify/abc123 sends abc123. A link with an empty path gives null here.
                    String token = deepLink.getLastPathSegment();
                    verifyEmail(token);

                })
                .addOnFailureListener(this, e -> {
                    // A failed lookup shows the user no message; the screen simply closes.
                    if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this))
                        finish();
                });
    }

    private void verifyEmail(String token) {
        // The progress dialog is shown before the request starts. Both callbacks dismiss it, but
        // only while the activity is not finishing or destroyed.
        final Progress progress = Progress.to(this).show();

        Map<String, String> args = new HashMap<>();
        // The token is sent as the only "token" entry of the request map.
        args.put("token", token);

        ServiceGenerator.createService(SeldevexApi.class, null, null).verifyEmail(args)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        // The response can arrive while the screen is in the background; its
                        // dialog then waits there. Dialogs are only touched while the activity is
                        // still valid.
                        if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this)) {
                            progress.dismiss();

                            if (!response.isSuccessful()) {
                                // The HTTP reason phrase is the fallback text. It is replaced only
                                // when the error body parses as JSON with a "message" string;
                                // otherwise the parse error is printed and the fallback stays.
                                String errorMessage = response.message();

                                try {
                                    JSONObject errorObject = new JSONObject(response.errorBody().string());
                                    errorMessage = errorObject.getString("message");

                                } catch (JSONException | IOException ignored) {
                                    ignored.printStackTrace();
                                }

                                // The dialog is not cancelable, so the OK button is the only way
                                // out, and it always closes the screen.
                                new MaterialDialog.Builder(VerifyEmailActivity.this)
                                        .title(R.string.loading_failed)
                                        .content(errorMessage)
                                        .negativeText(R.string.ok)
                                        .onNegative((dialog, which) -> {
                                            if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this))
                                                finish();
                                        })
                                        .cancelable(false)
                                        .show();
                                return;
                            }

                            // Any successful HTTP status counts as verified, and the body is not
                            // read.
                            new MaterialDialog.Builder(VerifyEmailActivity.this)
                                    .title(R.string.email_verified)
                                    .content(R.string.your_email_was_verified_successfully)
                                    .positiveText(R.string.ok)
                                    .onPositive((dialog, which) -> {
                                        if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this))
                                            finish();
                                    })
                                    .cancelable(false)
                                    .show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call,
                                          Throwable t) {
                        if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this)) {
                            progress.dismiss();


                            // Reached for transport failures, where no HTTP response exists. The
                            // exception's localized message becomes the dialog text.
                            new MaterialDialog.Builder(VerifyEmailActivity.this)
                                    .title(R.string.loading_failed)
                                    .content(t.getLocalizedMessage())
                                    .negativeText(R.string.ok)
                                    .onNegative((dialog, which) -> {
                                        if (ActivityStateUtil.isActivityValid(VerifyEmailActivity.this))
                                            finish();
                                    })
                                    .cancelable(false)
                                    .show();
                        }
                    }
                });
    }

}
