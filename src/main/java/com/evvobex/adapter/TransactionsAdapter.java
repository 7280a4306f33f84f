/*
 * Binds a list of completed transactions to rows through ListViewAdapter's getListView hook. Each
 * row shows the amount with its currency symbol, a card brand icon, a status icon, a location
 * marker, and the time as both relative and absolute text, all from the transaction at that
 * position. The list is used by reference, and getData returns that same list. The inflater comes
 * from the system service, so the context need not be an Activity.
 */
package com.evvobex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.Currency;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TransactionsAdapter extends ListViewAdapter {

    private Context mContext;
    /**
     * Same list the caller passed in; getCount and getListView read it directly.
     */
    private List<CompletedTransactionPOJO> data;
    /**
     * Obtained once in the constructor and reused for every inflated row.
     */
    private LayoutInflater inflater=null;

    public TransactionsAdapter(Context context, List<CompletedTransactionPOJO> transactions) {
        mContext = context;
        this.data = transactions;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<CompletedTransactionPOJO> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the transaction itself; its position doubles as its id.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {

    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

    }

    @Override
    public View getListView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Get the view to render this row
        if (convertView == null) {
            // Inflated only when there is no recycled row; otherwise the cached holder is reused.
            convertView = inflater.inflate(R.layout.item_transaction, parent, false);

            // initialize the holder
            holder = new ViewHolder();
            holder.amount = (TextView) convertView.findViewById(R.id.transAmountTxt);
            holder.relativeTime = (TextView) convertView.findViewById(R.id.transRelativeDatetimeTxt);
            holder.absoluteTime = (TextView) convertView.findViewById(R.id.transAbsoluteDatetimeTxt);
            holder.card = (ImageView) convertView.findViewById(R.id.transCardTypeImg);
            holder.status = (ImageView) convertView.findViewById(R.id.transStatusBtn);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.locationIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Read straight from data rather than through getItem, so no cast is needed.
        CompletedTransactionPOJO transaction = data.get(position);

        // set the amount
        Currency currency = Currency.getCurrency(transaction.tx_currency.trim().toUpperCase());
        // The currency code is trimmed and upper-cased before lookup, so " aud " is looked up as
        // "AUD"; the amount text is parsed as a BigDecimal, and a non-numeric value throws
        // NumberFormatException.
        holder.amount.setText(currency.getSymbol()
                + (Utils.currencyFormat(new BigDecimal(transaction.tx_amount))));

        //set card icon
        holder.card.setBackgroundDrawable(null);

        // Stays null for a null or unknown card type, which clears any icon left on a recycled
        // row.
        Bitmap cardtype = null;
        String cardTypeStr = transaction.ch_card_type;
        if (cardTypeStr != null) {
            // Exact, case-sensitive match: "Visa" would get no icon.
            if (cardTypeStr.equals("visa")) {
                cardtype = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.visa);
            }
            else if (transaction.ch_card_type.equals("master")) {
                cardtype = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mastercard);
            }
        }
        holder.card.setImageBitmap(cardtype);

        // set the status icon
        if ((transaction.tx_status == null) || (transaction.tx_status.equals("declined"))
                || (transaction.tx_status.equals("test-declined"))
                || (transaction.tx_status.equals("pending"))) {
            // A null status, "declined", "test-declined" or "pending" gets the not-ok icon; any
            // other value, including unknown ones, gets the ok icon.
            holder.status.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.pingnotok_button_state));
        } else {
            holder.status.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.pingok_button_state));
        }

        // set the location icon
        if (transaction.getLocationLatLng() != null) {
            // Both branches set visibility, because a recycled row may carry the previous row's
            // state.
            holder.locationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.locationIcon.setVisibility(View.GONE);
        }

        Calendar c = Calendar.getInstance();
        // tx_date is epoch seconds as text, so it is multiplied by 1000; for the relative time it
        // is then formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone before being handed
        // to Utils.getElapsedDate.
        c.setTimeInMillis(Long.parseLong(transaction.tx_date) * 1000);

        // relative date/time
        holder.relativeTime.setText(Utils.getElapsedDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(c.getTime())));

        // full date/time
        holder.absoluteTime.setText(DateUtils.formatDateTime(mContext, c.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_ALL));

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Every position is mapped to section 0.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

    }

    /**
     * Holds the widgets of a row for faster retrieval.
     */
    private static class ViewHolder {
        TextView amount;
        TextView relativeTime;
        TextView absoluteTime;
        ImageView card;
        ImageView status;
        ImageView locationIcon;
    }
}
