/*
 * Binds payment transactions to rows, each showing a provider icon, a status badge, an optional
 * status line, the amount and the local creation time. The amount is stored in cents and shown
 * with its sign dropped, always with a dot decimal because Locale.US is used, so a value of -1250
 * shows as $12.50. The list can be replaced whole or updated by id, and neither setTransactions
 * nor updateTransaction notifies the RecyclerView itself.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Transaction;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ItemViewHolder> {

    private Context context;
    private List<Transaction> transactions;

    public TransactionsAdapter(Context context, List<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transaction_item_view, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);
        // transactions without a provider are treated as eth
        String provider = transaction.provider == null ? "eth" : transaction.provider;

        // Visibility is reset first because a recycled row may have had its icon hidden by an
        // unknown provider.
        holder.transactionProviderIcon.setVisibility(View.VISIBLE);
        // Provider matching ignores case, so "ETH" or "PayPal" also get icons; any other provider
        // shows no icon.
        if (provider.equalsIgnoreCase("eth")) {
            holder.transactionProviderIcon.setIcon(
                    new IconicsDrawable(context, FontAwesome.Icon.faw_ethereum)
                            .color(Color.GRAY)
                            .sizeDp(24));
        } else if (provider.equalsIgnoreCase("paypal")) {
            holder.transactionProviderIcon.setIcon(
                    new IconicsDrawable(context, FontAwesome.Icon.faw_paypal)
                            .color(Color.GRAY)
                            .sizeDp(24));
        } else {
            holder.transactionProviderIcon.setVisibility(View.GONE);
        }

        // This is reset for the same reason; only pending transactions hide the status line.
        holder.transactionStatusLine.setVisibility(View.VISIBLE);
        // isSucceeded has three states: null means pending, true means success and false means
        // failure.
        if (transaction.isSucceeded == null) {
            holder.transactionStatus.setBackground(context.getResources().getDrawable(R.drawable.transaction_status_background_pending));
            holder.transactionStatus.setText(context.getString(R.string.pending));
            holder.transactionStatusLine.setVisibility(View.GONE);
        } else if (Boolean.TRUE.equals(transaction.isSucceeded)) {
            holder.transactionStatus.setBackground(context.getResources().getDrawable(R.drawable.transaction_status_background_approved));
            holder.transactionStatus.setText(context.getString(R.string.success));
            // A success shows the transaction hash from the result, and a failure shows its error
            // text.
            holder.transactionStatusLine.setText(transaction.result.txHash);
        } else {
            holder.transactionStatus.setBackground(context.getResources().getDrawable(R.drawable.transaction_status_background_rejected));
            holder.transactionStatus.setText(context.getString(R.string.failed));
            holder.transactionStatusLine.setText(transaction.result.error);
        }

        // value is stored in cents
        holder.transactionValue.setText(String.format(Locale.US, "$%.2f", Math.abs(transaction.value.doubleValue() / 100.0)));

        // createdAt must match this pattern, with milliseconds and a trailing Z for UTC. A string
        // that fails to parse leaves the date blank.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Parsing in UTC matches the literal Z in the pattern. The parsed instant is then
        // formatted in the device's default locale and time zone, with a medium date and a short
        // time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date transactionDate;
        try {
            transactionDate = format.parse(transaction.createdAt);
            holder.transactionDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(transactionDate));
        } catch (ParseException e) {
            holder.transactionDate.setText("");
        }
    }

    /**
     * Returns the transaction at an adapter position, in the same order used for binding.
     */
    public Transaction getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public void updateTransaction(Transaction transaction) {
        // Linear search by id: only the first match is replaced, and an id that is not in the list
        // leaves the list unchanged.
        for (int i = 0; i < transactions.size(); i++) {
            if (transactions.get(i).id.equals(transaction.id)) {
                transactions.set(i, transaction);
                break;
            }
        }
    }

    /**
     * Looks up the row's child views once, so binding doesn't repeat findViewById.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView transactionDate;
        TextView transactionValue;
        TextView transactionStatus;
        TextView transactionStatusLine;
        IconicsImageView transactionProviderIcon;

        ItemViewHolder(View itemView) {
            super(itemView);

            transactionDate = itemView.findViewById(R.id.transaction_date);
            transactionValue = itemView.findViewById(R.id.transaction_value);
            transactionStatus = itemView.findViewById(R.id.transaction_status);
            transactionStatusLine = itemView.findViewById(R.id.transaction_status_line);
            transactionProviderIcon = itemView.findViewById(R.id.provider_icon);
        }
    }
}
