/*
 * Lists invoices in an ArrayAdapter and filters them by customer name. The constructor keeps a
 * full copy of the invoices in mOriginalItems, and the rows drawn by getView come from the
 * adapter's own list. getFilter hands out one InvoiceFilter. That filter matches the query against
 * a snapshot of the full copy, then replaces the adapter's contents with the matches through
 * clear() and add(). An empty query puts back every invoice.
 */
package com.evvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.InvoicePOJO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class InvoiceAdapter extends ArrayAdapter<InvoicePOJO> {

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * Full, unfiltered set; publishResults changes the adapter's list but never this one.
     */
    private List<InvoicePOJO> mOriginalItems;

    /**
     * Last filter result, as set by publishResults.
     */
    private List<InvoicePOJO> mItems; // items filtered from mOriginalItems
    private InvoiceFilter mFilter;

    public InvoiceAdapter(Context context, int layoutResourceId, List<InvoicePOJO> items) {
        super(context, layoutResourceId, items);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mOriginalItems = new ArrayList<>();
        // A separate copy, so clear() in publishResults cannot empty the source that later queries
        // filter.
        mOriginalItems.addAll(items);
        mItems = new ArrayList<>();
        mItems.addAll(items);
    }

    /**
     * Returns the unfiltered invoices, not the rows currently shown.
     */
    public List<InvoicePOJO> getData() {
        return mOriginalItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Get the view to render this row
        if (convertView == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            // initialize the holder
            holder = new ViewHolder();
            holder.company = (TextView) convertView.findViewById(R.id.invoiceCompanyTxt);
            holder.customerName = (TextView) convertView.findViewById(R.id.invoiceCustnameTxt);
            holder.dueDate = (TextView) convertView.findViewById(R.id.invoiceDuedateTxt);
            holder.invoiceNo = (TextView) convertView.findViewById(R.id.invoiceInvoicenoTxt);
            holder.status = (TextView) convertView.findViewById(R.id.invoiceStatusTxt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        InvoicePOJO invoice = getItem(position);

        String company = Utils.upperCaseFirstChar(invoice.inv_company);
        // A blank company shows the "no company" string instead of an empty label.
        holder.company.setText(company.isEmpty() ? mContext.getString(R.string.invoicesactivity_no_company) : company);

        // The format string takes the given name as argument 1 and the family name as argument 2,
        // each with its first letter upper-cased.
        holder.customerName.setText(mContext.getString(R.string.invoicesactivity_customer_name_1_given_2_family,
                Utils.upperCaseFirstChar(invoice.inv_first_name),
                Utils.upperCaseFirstChar(invoice.inv_last_name)));

        Calendar c = Calendar.getInstance();
        // inv_due_date holds epoch seconds as text, so it is multiplied by 1000 for milliseconds,
        // e.g. "1000" becomes 1000000 ms; text that is not a number throws NumberFormatException.
        c.setTimeInMillis(Long.parseLong(invoice.inv_due_date) * 1000);
        // Date with year and abbreviated month, with no time, laid out by the device's locale.
        String dateForLocale = DateUtils.formatDateTime(mContext, c.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        // Label and value are joined directly, so any space between them must come from the string
        // resource.
        holder.dueDate.setText(mContext.getString(R.string.invoicesactivity_due_date) + dateForLocale);

        holder.invoiceNo.setText(mContext.getString(R.string.invoicesactivity_invoice_number) + invoice.inv_number);

        holder.status.setText(mContext.getString(R.string.invoicesactivity_status) + Utils.upperCaseFirstChar(invoice.inv_status));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused for later queries.
        if (mFilter == null) {
            mFilter = new InvoiceFilter();
        }

        return mFilter;
    }

    /**
     * Holds the widgets of a row for faster retrieval.
     */
    static class ViewHolder {
        TextView company;
        TextView customerName;
        TextView dueDate;
        TextView invoiceNo;
        TextView status;
    }

    /**
     * Filter the adapter items based on the search query.
     */
    private class InvoiceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            // Lower-casing with Locale.US keeps matching the same whatever the device's language.
            String filterString = filter.toString().toLowerCase(Locale.US);

            FilterResults results = new FilterResults();

            // copy list to avoid read/write conflict
            final List<InvoicePOJO> list = new ArrayList<>();
            synchronized (this) {
                list.addAll(mOriginalItems);
            }

            // A non-empty query is filtered; an empty one falls to the else branch and returns the
            // full snapshot.
            if (filterString != null && filterString.toString().length() > 0) {
                final List<InvoicePOJO> filteredItems = new ArrayList<>();
                // compare every invoice's customer name to the provided filter
                for (InvoicePOJO item : list) {
                    // compare this item's name
                    String baseString = item.inv_first_name + " " + item.inv_last_name;
                    // Substring match on "first last", e.g. query "n sm" matches "Ann Smith".
                    if (baseString.toLowerCase(Locale.US).contains(filterString)) {
                        filteredItems.add(item);
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                synchronized (this) {
                    results.count = list.size();
                    results.values = list;
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches of performFiltering store an ArrayList, so this cast holds.
            mItems = (ArrayList<InvoicePOJO>) results.values;
            notifyDataSetChanged();
            // Empties the adapter's list and re-adds each match, so getView and getCount show only
            // the filtered rows.
            clear();
            for (InvoicePOJO item : mItems) {
                add(item);
            }
            notifyDataSetInvalidated();
        }

    }

}
