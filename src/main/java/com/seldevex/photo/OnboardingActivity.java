/*
 * Runs the intro pages, then one form that serves sign-in, registration and the new-password step,
 * switched by the registering flag and resetToken. The submit button picks its action from those
 * two fields, with resetToken first. Each request shows a Progress dialog and dismisses it in both
 * callbacks. Problems are reported in a MaterialDialog or on the fields themselves. A successful
 * sign-in stores the tokens, registers the messaging token and moves on to MainActivity. A dynamic
 * link whose path starts with /resetPassword turns the form into the new-password form.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.fcm.FirebaseUtils;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.SeldevexApi;
import com.seldevex.photo.network.ServiceGenerator;
import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.ForgotPasswordData;
import com.seldevex.photo.network.beans.RegistrationData;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.network.beans.UserProfile;
import com.seldevex.photo.onboarding.OnboardingView;
import com.seldevex.photo.utils.DeviceUtils;
import com.seldevex.photo.utils.JsonUtils;
import com.seldevex.photo.utils.Progress;
import com.seldevex.photo.utils.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The intro pages, then sign-in, registration and a forgotten password. A signed-in user goes on
 * to the main screen. A password-reset link opens the form for the new password.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Built once for the activity and used for the calls made before sign-in. registerDevice goes
     * through Api.service() instead, after Api.setup has run.
     */
    private final SeldevexApi api = ServiceGenerator.createService(SeldevexApi.class, null, null);
    /**
     * True shows the registration fields and makes submit register; setRegistering is the only
     * writer.
     */
    private boolean registering;
    /** The token of the password-reset link that opened this screen, until the password is set. */
    private String resetToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        OnboardingView onboarding = findViewById(R.id.onboarding);
        Button next = findViewById(R.id.next);
        // Relabels the button on each page change, so the last page says get started instead of
        // next.
        onboarding.setOnChangeListener((from, to) ->
                next.setText(onboarding.isLastPage() ? R.string.get_started : R.string.next));
        // Moving past the last page opens the form, as skip does.
        onboarding.setOnRightOutListener(this::showForm);
        onboarding.setOnLeftOutListener(() -> { /* the first page: nothing comes before it */ });
        onboarding.setPages(getResources().getStringArray(R.array.onboarding_titles),
                getResources().getStringArray(R.array.onboarding_texts));
        next.setOnClickListener(v -> onboarding.next());
        findViewById(R.id.skip).setOnClickListener(v -> showForm());

        findViewById(R.id.submit).setOnClickListener(v -> {
            // A pending reset token wins over both modes, so a link-opened screen always sets the
            // password.
            if (resetToken != null) resetPassword(); else if (registering) register(); else signIn();
        });
        findViewById(R.id.switch_mode).setOnClickListener(v -> setRegistering(!registering));
        findViewById(R.id.forgot_password).setOnClickListener(v -> forgotPassword());

        // the token is the last path segment of the link, as with the app's other links
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, data -> {
            // The link lookup may report success with no data when the screen was opened normally.
            Uri link = data != null ? data.getLink() : null;
            if (link != null && link.getPath() != null && link.getPath().startsWith("/resetPassword")) {
                showReset(link.getLastPathSegment());
            }
        });
    }

    /**
     * Always lands in sign-in mode, whatever mode was shown before.
     */
    private void showForm() {
        findViewById(R.id.intro_container).setVisibility(View.GONE);
        findViewById(R.id.form_container).setVisibility(View.VISIBLE);
        setRegistering(false);
    }

    /** Only the password field, for the new password that the link's token sets. */
    private void showReset(String token) {
        // Runs showForm first, because setRegistering makes email and switch_mode visible again;
        // the fields are hidden only after that.
        showForm();
        resetToken = token;
        findViewById(R.id.email).setVisibility(View.GONE);
        findViewById(R.id.forgot_password).setVisibility(View.GONE);
        findViewById(R.id.switch_mode).setVisibility(View.GONE);
        ((TextInputLayout) findViewById(R.id.password)).setHint(getString(R.string.new_password));
        ((Button) findViewById(R.id.submit)).setText(R.string.set_password);
    }

    /**
     * Undoes everything showReset changed (visibilities, hint), so it also leaves the reset form.
     */
    private void setRegistering(boolean registering) {
        this.registering = registering;
        findViewById(R.id.email).setVisibility(View.VISIBLE);
        findViewById(R.id.switch_mode).setVisibility(View.VISIBLE);
        ((TextInputLayout) findViewById(R.id.password)).setHint(getString(R.string.password));
        findViewById(R.id.registration_fields).setVisibility(registering ? View.VISIBLE : View.GONE);
        findViewById(R.id.forgot_password).setVisibility(registering ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.submit)).setText(registering ? R.string.create_account : R.string.sign_in);
        ((Button) findViewById(R.id.switch_mode)).setText(registering ? R.string.have_account : R.string.no_account);
    }

    /**
     * Clears the field's error as a side effect, so every submit starts with no old marks. The
     * trim makes a value of only spaces count as empty.
     */
    private String field(int id) {
        TextInputLayout input = findViewById(id);
        input.setError(null);
        return input.getEditText().getText().toString().trim();
    }

    /** False, with the field marked, when a required field is empty. */
    private boolean required(int id, String value) {
        if (!value.isEmpty()) return true;
        ((TextInputLayout) findViewById(id)).setError(getString(R.string.field_required));
        return false;
    }

    private void signIn() {
        String email = field(R.id.email);
        String password = field(R.id.password);
        // Non-short-circuit | runs both checks, so an empty email and an empty password are both
        // marked at once.
        if (!required(R.id.email, email) | !required(R.id.password, password)) return;

        Progress progress = Progress.to(this).show();
        AuthorizationData data = new AuthorizationData()
                .grantType("password")
                .email(email)
                .password(password)
                .deviceId(DeviceUtils.getGSFID(this));
        api.authorize(data).enqueue(new Callback<BaseResponse<Tokens>>() {
            @Override
            public void onResponse(Call<BaseResponse<Tokens>> call, Response<BaseResponse<Tokens>> response) {
                progress.dismiss();
                // Any of a failed status, no body, or a body without data counts as refused; each
                // goes to showRefusal with the error body.
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    showRefusal(R.string.sign_in_failed, response.errorBody());
                    return;
                }
                Tokens tokens = response.body().data();
                // The tokens are installed before registerDevice, which calls through
                // Api.service().
                Api.setup(tokens.accessToken.token, tokens.refreshToken.token);
                SharedPreferences.environment().put("email", email);
                Analytics.sharedInstance().setUserId(email);
                registerDevice();
                startActivity(new Intent(OnboardingActivity.this, MainActivity.class));
                // finish removes the onboarding from the back stack, so back from MainActivity
                // does not return here.
                finish();
            }

            @Override
            public void onFailure(Call<BaseResponse<Tokens>> call, Throwable t) {
                progress.dismiss();
                showMessage(R.string.sign_in_failed, t.getLocalizedMessage());
            }
        });
    }

    /** The messaging token, if one was given before sign-in, now belongs to this user. */
    private void registerDevice() {
        // No messaging token means nothing to send. The request is sent once, and its answer and
        // any failure are ignored.
        String token = FirebaseUtils.getToken();
        if (token == null) return;
        Api.service().registerDevice(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void register() {
        String email = field(R.id.email);
        String password = field(R.id.password);
        String name = field(R.id.name);
        // Same | pattern: all three required fields are checked and marked together.
        if (!required(R.id.email, email) | !required(R.id.password, password) | !required(R.id.name, name)) return;

        Progress progress = Progress.to(this).show();
        RegistrationData data = new RegistrationData()
                .email(email)
                .password(password)
                .name(name)
                .country(field(R.id.country))
                .city(field(R.id.city))
                .address(field(R.id.address))
                .deviceId(DeviceUtils.getGSFID(this))
                .utmSource(SharedPreferences.environment().get("utmSource"));
        api.registerAccount(data).enqueue(new Callback<BaseResponse<UserProfile>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserProfile>> call, Response<BaseResponse<UserProfile>> response) {
                progress.dismiss();
                if (!response.isSuccessful()) {
                    showRefusal(R.string.registration_failed, response.errorBody());
                    return;
                }
                // Back to sign-in mode. The typed email and password stay in their fields, so the
                // user can sign in right away.
                setRegistering(false);
                showMessage(R.string.account_created, getString(R.string.account_created_sign_in));
            }

            @Override
            public void onFailure(Call<BaseResponse<UserProfile>> call, Throwable t) {
                progress.dismiss();
                showMessage(R.string.registration_failed, t.getLocalizedMessage());
            }
        });
    }

    private void forgotPassword() {
        String email = field(R.id.email);
        if (!required(R.id.email, email)) return;

        Progress progress = Progress.to(this).show();
        api.forgotPassword(new ForgotPasswordData().email(email)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    String message = null;
                    try {
                        // Even a successful reply may carry a message; it is read with the same
                        // helper used for errors. When none is found or reading fails, the generic
                        // check-your-email text is shown.
                        message = JsonUtils.getErrorMessage(response.body().string());
                    } catch (IOException ignored) {
                    }
                    showMessage(R.string.forgot_password, message != null ? message : getString(R.string.please_check_your_email_for_confirmation));
                } else {
                    showMessage(R.string.forgot_password, errorMessage(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                showMessage(R.string.forgot_password, t.getLocalizedMessage());
            }
        });
    }

    private void resetPassword() {
        String password = field(R.id.password);
        if (!required(R.id.password, password)) return;

        Map<String, String> data = new HashMap<>();
        // The token comes from the link's last path segment, stored by showReset.
        data.put("token", resetToken);
        data.put("password", password);
        Progress progress = Progress.to(this).show();
        api.resetPassword(data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                if (!response.isSuccessful()) {
                    showMessage(R.string.forgot_password, errorMessage(response.errorBody()));
                    return;
                }
                // Clearing the token returns submit to sign-in. setRegistering(false) shows the
                // email and mode switch again and restores the password hint.
                resetToken = null;
                setRegistering(false);
                showMessage(R.string.forgot_password, getString(R.string.password_changed));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                showMessage(R.string.forgot_password, t.getLocalizedMessage());
            }
        });
    }

    /** A refused form: the backend's message on each field it names, else in a dialog. */
    private void showRefusal(int title, ResponseBody errorBody) {
        // Parses the error body into the backend's reply; it may come back null, and then only the
        // fallback dialog is possible.
        BaseResponse<?> reply = ServiceGenerator.parseError(errorBody);
        boolean shown = false;
        if (reply != null && reply.validation() != null) {
            for (Map.Entry<String, String> invalid : reply.validation().entrySet()) {
                // Each validation key is looked up as a view id name in this package; for example,
                // a key "email" resolves to R.id.email.
                int id = getResources().getIdentifier(invalid.getKey(), "id", getPackageName());
                // Id 0 means no such id exists. Keys naming views that are not TextInputLayout are
                // also passed over.
                if (id != 0 && findViewById(id) instanceof TextInputLayout) {
                    ((TextInputLayout) findViewById(id)).setError(invalid.getValue());
                    shown = true;
                }
            }
        }
        // The dialog appears only when no field was marked. It shows the reply's error text, or
        // the generic loading_failed text.
        if (!shown) {
            showMessage(title, reply != null && reply.error() != null ? reply.error() : getString(R.string.loading_failed));
        }
    }

    private String errorMessage(ResponseBody errorBody) {
        // Falls back to loading_failed when no message can be read from the body.
        String message = JsonUtils.getErrorMessage(errorBody);
        return message != null ? message : getString(R.string.loading_failed);
    }

    private void showMessage(int title, String message) {
        // A single OK button only dismisses the dialog; nothing else follows from it.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .negativeText(R.string.ok)
                .negativeColor(getResources().getColor(R.color.alert_action_button))
                .show();
    }
}
