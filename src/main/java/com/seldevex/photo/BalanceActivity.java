/*
 * Shows the user's earnings balance and transaction history and lets them request a withdrawal to
 * an Ethereum address or to PayPal. Every resume reloads the profile. Its success handler shows
 * the balance, sets up the Ethereum button and wallet label, and then reloads the transaction
 * list. If the first transaction in the list has no outcome yet (isSucceeded is null), both
 * withdraw buttons are disabled and a Handler polls that transaction every 5 seconds. Each poll
 * answer reloads the profile, and with it the list. The callbacks share adapter, profile,
 * pendingTransaction, handler and runnable, and onDestroy removes any queued poll.
 */
package com.seldevex.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.btkelly.gandalf.utils.ActivityStateUtil;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldevex.photo.adapters.TransactionsAdapter;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.Transaction;
import com.seldevex.photo.network.beans.UserProfile;
import com.seldevex.photo.utils.ItemClickSupport;
import com.seldevex.photo.utils.JsonUtils;
import com.seldevex.photo.utils.Progress;
import com.seldevex.photo.utils.StringUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BalanceActivity extends BaseActivity {

    /**
     * Replaced by a new instance on every successful transaction load. The item click listener and
     * the poll read whichever instance is current.
     */
    TransactionsAdapter adapter;
    /**
     * Last profile returned by the server; null until the first profile load succeeds, which is
     * why both withdraw entry points return early on null. Its balance is divided by 100 wherever
     * it is shown, so a stored 1234 appears as "$12.34".
     */
    UserProfile profile;
    /**
     * The list's first transaction while its outcome is still null. Cleared when the poll sees an
     * outcome or the poll request fails.
     */
    Transaction pendingTransaction;
    /**
     * The queued poll. handler and runnable are kept together so reloadTransactions and onDestroy
     * can cancel the post; both are null when nothing is polling.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Builds the toolbar, the icon drawables and the button wiring only. Data loading starts in
     * onResume, so a freshly created screen loads once and not twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_balance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.earnings);

        toolbar.setTitle(R.string.earnings);

        ImageView icon = findViewById(R.id.balance_icon);

        icon.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_account_balance_wallet).
                color(Color.WHITE).
                backgroundColorRes(R.color.icons_positive).
                sizeDp(32).
                paddingDp(8));

        Drawable refreshDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_refresh).
                color(getResources().getColor(R.color.icons_secondary)).
                sizeDp(24).
                paddingDp(4);

        AppCompatImageButton refresh = findViewById(R.id.refresh);
        refresh.setImageDrawable(refreshDrawable);
        // Refresh reloads only the transaction list, not the profile, so the balance text is not
        // refetched by this button.
        refresh.setOnClickListener(view -> reloadTransactions());

        final AppCompatButton ethButton = findViewById(R.id.eth_withdraw_button);
        ethButton.setOnClickListener(view -> getPaidToEther());

        final AppCompatButton paypalButton = findViewById(R.id.paypal_withdraw_button);
        paypalButton.setOnClickListener(view -> getPaidToPayPal());

        RecyclerView list = findViewById(R.id.transactions);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(false);

        // Taps are ignored for transactions whose outcome is null (pending) or false.
        // Boolean.TRUE.equals handles the null case without unboxing.
        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Transaction transaction = adapter.getItem(position);

                if (!Boolean.TRUE.equals(transaction.isSucceeded)) {
                    return;
                }
                // Builds a block explorer page URL from the transaction hash and opens it in
                // whatever app handles it.
                String url = String.format("https://etherscan.io/tx/%s", transaction.result.txHash);
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // resolveActivity guards against devices with no app able to view the URL; without
                // it startActivity would throw.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reloading on every resume means that returning from the settings editor, a browser or the
     * email app refreshes the balance, the wallet address and, through the profile callback, the
     * list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        reloadProfile();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Plays the slide-out animation after the default back handling finishes this activity.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled edits are ignored. onResume runs after this method when returning from the
        // editor, and its profile reload picks up any saved value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == SettingEditorActivity.EDIT_WALLET_REQUEST_CODE) {
        }
        else if (requestCode == SettingEditorActivity.EDIT_PAYPAL_REQUEST_CODE) {
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the queued poll so its runnable cannot fire after the activity is gone. Requests
        // already in flight still answer, which is why their callbacks check the activity state.
        super.onDestroy();

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Shows the spinner and hides both list containers until the profile arrives. On a failed
     * response only the spinner is hidden, so the containers stay hidden until a transaction load
     * makes one visible.
     */
    private void reloadProfile() {
        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        findViewById(R.id.transactions_container).setVisibility(View.GONE);
        findViewById(R.id.no_transactions_container).setVisibility(View.GONE);

        Api.service().profile().enqueue(new Callback<BaseResponse<UserProfile>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserProfile>> call, Response<BaseResponse<UserProfile>> response) {
                // Answers that arrive while the activity is stopped or destroyed are dropped, so
                // no view updates or dialogs run on a screen the user can't see.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                findViewById(R.id.progress_container).setVisibility(View.GONE);

                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    return;
                }

                profile = response.body().data();
                final AppCompatButton ethButton = findViewById(R.id.eth_withdraw_button);
                TextView wallet = findViewById(R.id.wallet);

                // The same ethereumAddress field decides which dialog getPaidToEther opens. With
                // an address the button offers a withdrawal; without one it stays enabled and
                // offers to add an address.
                if (StringUtils.isNotEmpty(profile.ethereumAddress)) {
                    ethButton.setText(R.string.withdraw_to_eth);
                    wallet.setText(profile.ethereumAddress);
                }
                else {
                    ethButton.setEnabled(true);
                    ethButton.setText(R.string.add_ethereum_address);
                    wallet.setText("");
                }

                // The transaction load is chained after the profile, so the list is refreshed each
                // time the profile is. reloadTransactions shows the spinner again on its own.
                reloadTransactions();

                TextView balance = findViewById(R.id.balance);
                // Locale.US fixes the decimal point regardless of device locale. For example a
                // balance of 50 gives 50 / 100.0 = 0.5 and the text "$0.50".
                balance.setText(String.format(Locale.US, "$%.2f", profile.balance.doubleValue() / 100.0));
            }

            @Override
            public void onFailure(Call<BaseResponse<UserProfile>> call, Throwable throwable) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                // Any of the three containers may be visible from an earlier load, so all are
                // hidden before the error dialog is shown.
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                findViewById(R.id.transactions_container).setVisibility(View.GONE);
                findViewById(R.id.no_transactions_container).setVisibility(View.GONE);

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.loading_failed).
                        content(throwable.getLocalizedMessage()).
                        negativeText(R.string.ok).
                        negativeColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }
        });
    }

    /**
     * One poll step for pendingTransaction. When nothing is pending it clears the poll fields so
     * later removeCallbacks calls have nothing stale to act on.
     */
    private void reloadPendingTransaction() {
        if (pendingTransaction == null) {
            handler = null;
            runnable = null;

            return;
        }

        Api.service().transaction(pendingTransaction.id).enqueue(new Callback<BaseResponse<Transaction>>() {
            @Override
            public void onResponse(Call<BaseResponse<Transaction>> call, Response<BaseResponse<Transaction>> response) {
                // After onDestroy dropped the queued poll, a late answer must not queue another.
                if (!ActivityStateUtil.isActivityValid(BalanceActivity.this)) {
                    return;
                }
                // An empty or unsuccessful answer stops this chain without rescheduling.
                // pendingTransaction keeps its value until the next transaction load.
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    return;
                }

                Transaction transaction = response.body().data();
                final Button ethButton = findViewById(R.id.eth_withdraw_button);
                final Button paypalButton = findViewById(R.id.paypal_withdraw_button);

                // Still pending. The buttons stay disabled and the next poll is queued in 5000 ms.
                // The runnable that triggered this call has already run, so overwriting the fields
                // drops nothing queued.
                if (transaction.isSucceeded == null) {
                    ethButton.setEnabled(false);
                    paypalButton.setEnabled(false);

                    handler = new Handler();
                    runnable = () -> reloadPendingTransaction();
                    handler.postDelayed(runnable, 5000);
                }
                else {
                    ethButton.setEnabled(true);
                    paypalButton.setEnabled(true);

                    adapter.updateTransaction(transaction);

                    pendingTransaction = null;
                    handler = null;
                    runnable = null;

                    adapter.notifyDataSetChanged();

                }

                // Runs in both branches and leads on to reloadTransactions. That method removes
                // the runnable just posted at the 5000 ms step before deciding again from the
                // fresh list, so repeated polls replace each other instead of stacking.
                reloadProfile();
            }

            // Ends polling on a network failure by clearing all three poll fields. The next
            // transaction load decides afresh whether to poll.
            @Override
            public void onFailure(Call<BaseResponse<Transaction>> call, Throwable throwable) {
                if (throwable.getLocalizedMessage() != null) {
                    Log.d("", throwable.getLocalizedMessage());
                }

                pendingTransaction = null;
                handler = null;
                runnable = null;
            }
        });
    }

    /**
     * Fetches the full transaction history, rebuilds the adapter and decides from the first item
     * whether withdrawals are blocked and a poll is needed.
     */
    private void reloadTransactions() {

        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        findViewById(R.id.transactions_container).setVisibility(View.GONE);
        findViewById(R.id.no_transactions_container).setVisibility(View.GONE);

        Api.service().transactions().enqueue(new Callback<BaseResponse<List<Transaction>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Transaction>>> call, Response<BaseResponse<List<Transaction>>> response) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                findViewById(R.id.progress_container).setVisibility(View.GONE);
                final Button ethButton = findViewById(R.id.eth_withdraw_button);
                final Button paypalButton = findViewById(R.id.paypal_withdraw_button);

                // Without usable data the buttons are re-enabled and the empty state is shown, so
                // a server error never leaves withdrawals blocked.
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    ethButton.setEnabled(true);
                    paypalButton.setEnabled(true);

                    findViewById(R.id.no_transactions_container).setVisibility(View.VISIBLE);

                    return;
                }

                List<Transaction> transactions = response.body().data();

                RecyclerView list = findViewById(R.id.transactions);
                adapter = new TransactionsAdapter(BalanceActivity.this, transactions);

                list.setAdapter(adapter);

                // Cancels any poll already queued before the pending check below possibly queues a
                // new one. Without this, each refresh or profile reload would add another polling
                // chain.
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                }

                // Only index 0 is inspected. For [pending, succeeded] the buttons are disabled and
                // a poll starts in 5 s; for [succeeded, pending] or an empty list the buttons are
                // enabled and nothing polls.
                if (transactions.size() > 0 && transactions.get(0).isSucceeded == null) {
                    ethButton.setEnabled(false);
                    paypalButton.setEnabled(false);

                    pendingTransaction = transactions.get(0);
                    handler = new Handler();
                    runnable = () -> {
                        reloadPendingTransaction();
                    };

                    handler.postDelayed(runnable, 5000);
                }
                else {
                    ethButton.setEnabled(true);
                    paypalButton.setEnabled(true);

                    handler = null;
                    runnable = null;
                }

                // Exactly one of the two containers is made visible. An empty list shows the
                // no-transactions view, not an empty RecyclerView.
                if (transactions.size() > 0) {
                    findViewById(R.id.transactions_container).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.no_transactions_container).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Transaction>>> call, Throwable throwable) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                if (throwable.getLocalizedMessage() != null) {
                    Log.d("", throwable.getLocalizedMessage());
                }

                final Button ethButton = findViewById(R.id.eth_withdraw_button);
                ethButton.setEnabled(true);

                final Button paypalButton = findViewById(R.id.paypal_withdraw_button);
                paypalButton.setEnabled(true);

                findViewById(R.id.progress_container).setVisibility(View.GONE);
                findViewById(R.id.transactions_container).setVisibility(View.GONE);
                findViewById(R.id.no_transactions_container).setVisibility(View.GONE);

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.loading_failed).
                        content(throwable.getLocalizedMessage()).
                        negativeText(R.string.ok).
                        negativeColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }
        });
    }

    /**
     * No-op until the profile has loaded. Without an Ethereum address it offers to add one; with
     * an address it asks the user to confirm withdrawing the whole displayed balance.
     */
    public void getPaidToEther() {
        if (profile == null) {
            return;
        }

        if (StringUtils.isEmpty(profile.ethereumAddress)) {
            new MaterialDialog.Builder(this).
                    customView(R.layout.create_ethereum_address, false).
                    negativeText(R.string.cancel).
                    negativeColor(getResources().getColor(R.color.alert_action_button)).
                    positiveText(R.string.add_address).
                    positiveColor(getResources().getColor(R.color.alert_action_button)).
                    onPositive((dialog, which) -> {
                        // The editor gets the current address under the "value" extra. Its result
                        // comes back through onActivityResult with the wallet request code, and
                        // the following onResume reloads the profile.
                        Intent intent = new Intent(BalanceActivity.this, SettingEditorActivity.class);
                        intent.putExtra("value", profile.ethereumAddress);

                        startActivityForResult(intent, SettingEditorActivity.EDIT_WALLET_REQUEST_CODE);
                    }).
                    showListener(dialogInterface -> {
                        // The custom layout's buttons exist only once the dialog is built, so they
                        // are wired in showListener. Each opens an external wallet site through a
                        // browser chooser and records an analytics event.
                        MaterialDialog parentDialog = (MaterialDialog) dialogInterface;

                        AppCompatButton setupWallet = parentDialog.getCustomView().findViewById(R.id.coinbase_button);
                        setupWallet.setOnClickListener(v -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coinbase.com/join/REFERRAL_ID"));
                            startActivity(Intent.createChooser(intent, getString(R.string.select_browser)));
                            Analytics.trackEvent("visit_coinbase");
                        });

                        AppCompatButton almostReady = parentDialog.getCustomView().findViewById(R.id.my_ether_wallet);
                        almostReady.setOnClickListener(v -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myetherwallet.com"));
                            startActivity(Intent.createChooser(intent, getString(R.string.select_browser)));
                            Analytics.trackEvent("visit_myetherwallet");
                        });
                    }).
                    show();
        }
        else {
            // The amount shown is the profile balance divided by 100, for example 2500 becomes
            // "$25.00". It is inserted into the localized confirmation text.
            new MaterialDialog.Builder(this).
                    title(R.string.withdraw_funds_to_eth).
                    content(String.format(getString(R.string.your_funds_will_withdrawn), String.format("$%.2f", profile.balance.doubleValue() / 100.0))).
                    negativeText(R.string.cancel).
                    negativeColor(getResources().getColor(R.color.alert_action_button)).
                    positiveText(R.string.confirm).
                    positiveColor(getResources().getColor(R.color.alert_action_button)).
                    onPositive((dialog, which) -> {
                        withdrawToEth();
                    }).
                    show();
        }
    }

    /**
     * Unlike the Ethereum path, no destination check happens here. Any loaded profile goes
     * straight to the confirmation dialog.
     */
    public void getPaidToPayPal() {
        if (profile == null) {
            return;
        }

        new MaterialDialog.Builder(this).
                title(R.string.withdraw_funds_to_paypal).
                content(String.format(getString(R.string.your_funds_will_withdrawn), String.format("$%.2f", profile.balance.doubleValue() / 100.0))).
                negativeText(R.string.cancel).
                negativeColor(getResources().getColor(R.color.alert_action_button)).
                positiveText(R.string.confirm).
                positiveColor(getResources().getColor(R.color.alert_action_button)).
                onPositive((dialog, which) -> {
                    withdrawToPayPal();
                }).
                show();
    }

    /**
     * Shows a progress indicator and asks the server to withdraw to Ethereum. The user must still
     * confirm by email, so the list is not reloaded here; the next resume or refresh shows the new
     * transaction.
     */
    private void withdrawToEth() {
        Progress progress = Progress.to(BalanceActivity.this).show();

        Api.service().withdraw("eth").enqueue(new Callback<BaseResponse<List<Transaction>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Transaction>>> call, Response<BaseResponse<List<Transaction>>> response) {
                // Skips all UI work once the activity is finishing or destroyed, since dialogs
                // cannot be shown on it then.
                if (!ActivityStateUtil.isActivityValid(BalanceActivity.this)) {
                    return;
                }
                progress.dismiss();

                // A non-2xx answer shows the server's error text, extracted from the error body by
                // JsonUtils, instead of a generic message.
                if (!response.isSuccessful()) {
                    new MaterialDialog.Builder(BalanceActivity.this).
                            title(R.string.withdraw_failed).
                            content(JsonUtils.getErrorMessage(response.errorBody())).
                            negativeText(R.string.ok).
                            negativeColor(getResources().getColor(R.color.alert_action_button)).
                            show();

                    return;
                }

                Bundle bundle = new Bundle();
                // The logged amount is the balance from the last profile load, formatted like the
                // on-screen text, not an amount returned by the withdraw call.
                bundle.putString("transaction_value", String.format(Locale.US, "$%.2f", profile.balance.doubleValue() / 100.0));
                Analytics.sharedInstance().logEvent("eth_withdraw_request", bundle);

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.confirmation_required).
                        content(R.string.please_check_your_email_for_confirmation).
                        positiveText(R.string.ok).
                        positiveColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Transaction>>> call, Throwable throwable) {
                if (!ActivityStateUtil.isActivityValid(BalanceActivity.this)) {
                    return;
                }

                if (throwable.getLocalizedMessage() != null) {
                    Log.d("", throwable.getLocalizedMessage());
                }
                progress.dismiss();

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.withdraw_failed).
                        content(throwable.getLocalizedMessage()).
                        negativeText(R.string.ok).
                        negativeColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }
        });
    }

    /**
     * Same flow as withdrawToEth with the "paypal" destination and its own analytics event name.
     * The server error and email confirmation dialogs are the same.
     */
    private void withdrawToPayPal() {
        Progress progress = Progress.to(BalanceActivity.this).show();

        Api.service().withdraw("paypal").enqueue(new Callback<BaseResponse<List<Transaction>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Transaction>>> call, Response<BaseResponse<List<Transaction>>> response) {
                if (!ActivityStateUtil.isActivityValid(BalanceActivity.this)) {
                    return;
                }

                progress.dismiss();

                if (!response.isSuccessful()) {
                    new MaterialDialog.Builder(BalanceActivity.this).
                            title(R.string.withdraw_failed).
                            content(JsonUtils.getErrorMessage(response.errorBody())).
                            negativeText(R.string.ok).
                            negativeColor(getResources().getColor(R.color.alert_action_button)).
                            show();

                    return;
                }

                Bundle bundle = new Bundle();
                // The amount logged comes from the profile held at request time, converted from
                // cents, for example 980 becomes "$9.80".
                bundle.putString("transaction_value", String.format(Locale.US, "$%.2f", profile.balance.doubleValue() / 100.0));
                Analytics.sharedInstance().logEvent("paypal_withdraw_request", bundle);

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.confirmation_required).
                        content(R.string.please_check_your_email_for_confirmation).
                        positiveText(R.string.ok).
                        positiveColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Transaction>>> call, Throwable throwable) {
                if (!ActivityStateUtil.isActivityValid(BalanceActivity.this)) {
                    return;
                }

                if (throwable.getLocalizedMessage() != null) {
                    Log.d("", throwable.getLocalizedMessage());
                }

                progress.dismiss();

                new MaterialDialog.Builder(BalanceActivity.this).
                        title(R.string.withdraw_failed).
                        content(throwable.getLocalizedMessage()).
                        negativeText(R.string.ok).
                        negativeColor(getResources().getColor(R.color.alert_action_button)).
                        show();
            }
        });
    }
}
