/*
 * Lets the user change one payout setting, chosen by the "requestCode" extra, and saves it to the
 * server. onCreate picks the mode and fills the input from the "value" extra. The save button runs
 * save, which checks the text, shows a spinner and calls the matching Api endpoint. On error the
 * server's text goes under the input; on success the screen returns RESULT_OK and closes, in
 * wallet mode only after the user taps OK on an email-confirmation dialog.
 */
package com.seldevex.photo;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.utils.JsonUtils;
import com.seldevex.photo.utils.Progress;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the setting the request code names: the Ethereum address, which the user confirms from an
 * email, or the PayPal email. The current value comes in extra "value".
 */
public class SettingEditorActivity extends BaseActivity {

    public static final int EDIT_WALLET_REQUEST_CODE = 301;
    public static final int EDIT_PAYPAL_REQUEST_CODE = 302;

    /**
     * True for the Ethereum address and false for PayPal; set once in onCreate and read again by
     * the reply callback.
     */
    private boolean wallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_editor);
        // A missing extra counts as the wallet code, and any other value, such as 302, selects
        // PayPal.
        wallet = getIntent().getIntExtra("requestCode", EDIT_WALLET_REQUEST_CODE) == EDIT_WALLET_REQUEST_CODE;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(wallet ? R.string.ethereum_address : R.string.paypal_email);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextInputLayout input = findViewById(R.id.input);
        input.setHint(getString(wallet ? R.string.ethereum_address : R.string.paypal_email));
        input.getEditText().setText(getIntent().getStringExtra("value"));
        findViewById(R.id.save).setOnClickListener(v -> save(input));
    }

    private void save(TextInputLayout input) {
        String value = input.getEditText().getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected here without a request.
        if (value.isEmpty()) {
            input.setError(getString(R.string.field_required));
            return;
        }
        // Clears the error left by an earlier attempt before the new request.
        input.setError(null);

        Progress progress = Progress.to(this).show();
        Call<ResponseBody> call = wallet ? Api.service().changeEthereumAddress(value) : Api.service().changePayPalAddress(value);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                if (!response.isSuccessful()) {
                    // If the body yields no message, the null clears the error instead of showing
                    // one.
                    input.setError(JsonUtils.getErrorMessage(response.errorBody()));
                    return;
                }
                // Set before either exit, so the caller receives RESULT_OK on both paths.
                setResult(RESULT_OK);
                if (!wallet) {
                    finish();
                    return;
                }
                // The dialog cannot be cancelled, so the screen stays open until OK is tapped.
                new MaterialDialog.Builder(SettingEditorActivity.this)
                        .title(R.string.confirmation_required)
                        .content(R.string.please_check_your_email_for_confirmation)
                        .positiveText(R.string.ok)
                        .positiveColor(getResources().getColor(R.color.alert_action_button))
                        .onPositive((dialog, which) -> finish())
                        .cancelable(false)
                        .show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                // Transport failures, such as no connection, show the exception's text in the same
                // place as server errors.
                input.setError(t.getLocalizedMessage());
            }
        });
    }
}
