/*
 * Robolectric tests of the balance screen and of the confirmation links that the backend records
 * in its outbox. Each test first signs in through the shared helper in MainActivityTest. The tests
 * drive activities through their lifecycle, wait with TestHost.waitFor, and check both the screens
 * and the backend's stored JSON data. Withdrawals are followed from the request, through the
 * pending row, to the confirming link; an address change is followed from its refusal or sending
 * to its confirmation.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.seldevex.photo.network.Api;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Rule
    public TestHost host = new TestHost();

    @Before
    public void signIn() throws Exception {
        // Gets real tokens from the backend, stores the email and sets the device's location, so
        // the screens load as a signed-in user.
        MainActivityTest.signedInInBerlin();
    }

    /** The text of the latest message dialog; "" while the latest is another dialog. */
    private static String dialogText() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString() : "";
    }

    /** Job 16: balance and transactions; a withdrawal to ETH waits, pending, with both buttons off. */
    @Test
    public void withdrawalToEthIsPendingAndStopsFurtherWithdrawals() {
        ActivityController<BalanceActivity> controller = Robolectric.buildActivity(BalanceActivity.class);
        BalanceActivity activity = controller.setup().get();
        RecyclerView transactions = activity.findViewById(R.id.transactions);
        // Waits for the adapter and a single transaction row, as the list stands before the
        // withdrawal is added.
        TestHost.waitFor(() -> transactions.getAdapter() != null && transactions.getChildCount() == 1);
        assertEquals("$42.50", ((TextView) activity.findViewById(R.id.balance)).getText().toString());
        assertEquals("$50.00", ((TextView) transactions.getChildAt(0).findViewById(R.id.transaction_value)).getText().toString());

        activity.findViewById(R.id.eth_withdraw_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        controller.pause().stop(); // the user steps away while the request runs
        // The confirmation dialog must still appear even though the activity was stopped before
        // the answer came.
        TestHost.waitFor(() -> activity.getString(R.string.please_check_your_email_for_confirmation).equals(dialogText()));

        // Resuming must refresh the list. The wait passes only once the new withdrawal row is
        // there.
        controller.restart().resume();
        TestHost.waitFor(() -> transactions.getChildCount() == 2);
        // Switches the default zone so the row's date is checked outside UTC. The finally block
        // restores the old zone so later tests keep it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            RecyclerView.ViewHolder row = transactions.findViewHolderForAdapterPosition(0);
            ((RecyclerView.Adapter) transactions.getAdapter()).bindViewHolder(row, 0);
            String createdAt = host.backend.data().getAsJsonArray("transactions").get(1).getAsJsonObject().get("createdAt").getAsString();
            // The expected text formats the stored ISO-8601 instant with the same medium-date,
            // short-time style in the current zone. A date left in UTC would therefore fail.
            assertEquals("the time of the UTC stamp, here", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date.from(Instant.parse(createdAt))),
                    ((TextView) row.itemView.findViewById(R.id.transaction_date)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Position 0 is the withdrawal, so the list shows newest first. The withdrawal is stored
        // second in the backend's transactions array.
        assertEquals(activity.getString(R.string.pending),
                ((TextView) transactions.getChildAt(0).findViewById(R.id.transaction_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.eth_withdraw_button).isEnabled());
        assertFalse(activity.findViewById(R.id.paypal_withdraw_button).isEnabled());
    }

    /** Job 17: the emailed link confirms the withdrawal; a bad verification link shows why. */
    @Test
    public void linksConfirmTheWithdrawalAndRefuseABadToken() throws Exception {
        // Asks for the withdrawal through the API rather than the screen. The backend then adds
        // the confirmation link to its outbox, and the last entry is read.
        assertTrue(Api.service().withdraw("eth").execute().isSuccessful());
        String link = host.backend.outbox().get(host.backend.outbox().size() - 1);

        // Opens the link as an ACTION_VIEW intent, the way a tapped link arrives at the app.
        ConfirmActionActivity confirm = Robolectric.buildActivity(ConfirmActionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        TestHost.waitFor(() -> confirm.getString(R.string.withraw_confirmed).equals(dialogText()));
        JsonObject data = host.backend.data();
        // Index 1 is the withdrawal, after the one transaction that was there before.
        JsonObject withdrawal = data.getAsJsonArray("transactions").get(1).getAsJsonObject();
        assertTrue(withdrawal.get("isSucceeded").getAsBoolean());
        // After confirming, the first account's balance reads 0.
        assertEquals(0, data.getAsJsonArray("accounts").get(0).getAsJsonObject().get("balance").getAsInt());

        ActivityController<VerifyEmailActivity> verify = Robolectric.buildActivity(VerifyEmailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.LINK_HOST + "verifyEmail/not-a-token")));
        synchronized (host.backend) { // the answer comes once the user has stepped away
            verify.setup().pause().stop();
        }
        // The message is compared as literal text, not as a string resource.
        TestHost.waitFor(() -> "This link is invalid or has already been used".equals(dialogText()));
    }

    /** Adding an ETH address: an empty one is refused at once; a new one holds after its confirmation. */
    @Test
    public void ethereumAddressChangesOnceConfirmed() {
        Intent edit = new Intent().putExtra("requestCode", SettingEditorActivity.EDIT_WALLET_REQUEST_CODE);
        SettingEditorActivity editor = Robolectric.buildActivity(SettingEditorActivity.class, edit).setup().get();
        com.google.android.material.textfield.TextInputLayout input = editor.findViewById(R.id.input);
        // Outbox size before saving, so the test can tell whether a save sent a confirmation link.
        int sent = host.backend.outbox().size();
        editor.findViewById(R.id.save).performClick();
        // An empty field fails at once with the required-field error.
        assertEquals(editor.getString(R.string.field_required), input.getError().toString());
        // A condition that is true at once gives waitFor a single turn before the outbox is
        // counted again.
        TestHost.waitFor(() -> true);
        assertEquals(sent, host.backend.outbox().size());

        input.getEditText().setText("0x1111111111111111111111111111111111111111");
        editor.findViewById(R.id.save).performClick();
        // A valid address sends exactly one link. It sits at index sent, the first new entry.
        TestHost.waitFor(() -> host.backend.outbox().size() == sent + 1);
        String link = host.backend.outbox().get(sent);
        // Until the link is confirmed, the stored address is still the old one.
        assertEquals("0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", ethereumAddress());

        ConfirmActionActivity confirm = Robolectric.buildActivity(ConfirmActionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        TestHost.waitFor(() -> confirm.getString(R.string.ethereum_address_changed).equals(dialogText()));
        // The account holds the new address only after the link is opened.
        assertEquals("0x1111111111111111111111111111111111111111", ethereumAddress());
    }

    /**
     * Reads the first account's address from the backend's current data.
     */
    private String ethereumAddress() {
        return host.backend.data().getAsJsonArray("accounts").get(0).getAsJsonObject().get("ethereumAddress").getAsString();
    }
}
