/*
 * Confirms an account action from an incoming Firebase dynamic link. onCreate resolves the link
 * from the launch intent and sends its last path segment as the token to the confirmAction
 * endpoint. The screen closes at once if there is no link or if resolving it fails. The response
 * then shows either an error dialog or a success dialog whose text depends on the returned action
 * type. For ethereum or withdraw types, an event is also posted on the default EventBus.
 */
package com.seldevex.photo;

import android.net.Uri;
import android.os.Bundle;


import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.seldevex.photo.events.EthereumAddressChangeConfirmedEvent;
import com.seldevex.photo.events.WithdrawConfirmedEvent;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.utils.Progress;

import io.github.btkelly.gandalf.utils.ActivityStateUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmActionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_action);
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }
                    // A launch without a dynamic link, or with a link that has no URI, closes the
                    // screen without calling the server.
                    if (deepLink == null) {
                        this.finish();
                        return;
                    }
                    // The token is the final path segment; for a link ending in /confirm/abc123,
                    // the token is abc123.
                    String token = deepLink.getLastPathSegment();
                    confirmAction(token);
                })
                .addOnFailureListener(this, e -> {
                    // Only an activity that is still valid is finished after a failed lookup.
                    if (ActivityStateUtil.isActivityValid(ConfirmActionActivity.this))
                        this.finish();
                });
    }

    private void confirmAction(String token) {
        // The progress dialog is shown before the call and dismissed in both callbacks, but only
        // while the activity is still valid.
        final Progress progress = Progress.to(this).show();
        // The request body is a map with the single key token.
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        final SeldevexApi seldevexApi = ServiceGenerator.createService(SeldevexApi.class, null, null);
        seldevexApi.confirmAction(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Results that arrive while the screen is in the background wait there in their
                // dialog. Only a finishing or destroyed activity drops them.
                if (!ActivityStateUtil.isActivityValid(ConfirmActionActivity.this)) {
                    return;
                }
                progress.dismiss();
                if (!response.isSuccessful()) {
                    // Falls back to the HTTP status message when the error body is not JSON, has
                    // no message field, or cannot be read.
                    String errorMessage = response.message();
                    try {
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        errorMessage = errorResponse.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    // Not cancelable, so the button is the only way out, and it always leads to
                    // the finish check.
                    new MaterialDialog.Builder(ConfirmActionActivity.this)
                            .title(R.string.loading_failed)
                            .content(errorMessage)
                            .negativeText(R.string.ok)
                            .onNegative((dialog, which) -> {
                                if (ActivityStateUtil.isActivityValid(ConfirmActionActivity.this))
                                    ConfirmActionActivity.this.finish();
                            })
                            .cancelable(false)
                            .show();
                    return;
                }

                // type stays null when the success body is not JSON or lacks data.type; the
                // generic confirmation text is then shown.
                String type = null;
                try {
                    JSONObject successResponse = new JSONObject(response.body().string());
                    type = successResponse.getJSONObject("data").getString("type");
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                String message = ConfirmActionActivity.this.getString(R.string.action_confirmed);
                // Matching is by substring and in this order, so a type containing both words
                // counts as ethereum; for example, "ethereum_address_change" posts
                // EthereumAddressChangeConfirmedEvent, and an unmatched type keeps the generic
                // text.
                if (type == null)
                    message = ConfirmActionActivity.this.getString(R.string.action_confirmed);
                else if (type.contains("ethereum")) {
                    message = ConfirmActionActivity.this.getString(R.string.ethereum_address_changed);
                    EventBus.getDefault().post(new EthereumAddressChangeConfirmedEvent());
                }
                else if (type.contains("withdraw")) {
                    message = ConfirmActionActivity.this.getString(R.string.withraw_confirmed);
                    EventBus.getDefault().post(new WithdrawConfirmedEvent());
                }
                new MaterialDialog.Builder(ConfirmActionActivity.this)
                        .title(R.string.success)
                        .content(message)
                        .positiveText(R.string.ok)
                        .onPositive((dialog, which) -> {
                            if (ActivityStateUtil.isActivityValid(ConfirmActionActivity.this))
                                ConfirmActionActivity.this.finish();
                        })
                        .cancelable(false)
                        .show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport and conversion failures arrive here, not HTTP error codes; the dialog
                // shows the throwable's localized message.
                if (!ActivityStateUtil.isActivityValid(ConfirmActionActivity.this)) {
                    return;
                }
                progress.dismiss();
                new MaterialDialog.Builder(ConfirmActionActivity.this)
                        .title(R.string.loading_failed)
                        .content(t.getLocalizedMessage())
                        .negativeText(R.string.ok)
                        .onNegative((dialog, which) -> {
                            if (ActivityStateUtil.isActivityValid(ConfirmActionActivity.this))
                                ConfirmActionActivity.this.finish();
                        })
                        .cancelable(false)
                        .show();
            }
        });
    }
}
