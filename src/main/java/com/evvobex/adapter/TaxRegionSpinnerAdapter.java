/*
 * Shows a TreeMap of tax regions in a spinner, in the map's ascending key order. Position i stands
 * for the i-th key. The closed view and the dropdown share one private getView that differs only
 * in layout. Each row hides the icon and shows the region name and its total tax as a percentage.
 */
package com.evvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telrevik.swipehqc.R;
import com.evvobex.model.TaxObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.TreeMap;

/**
 * Populate tax regions into a spinner.
 */
public class TaxRegionSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    /**
     * Held by reference; changes to the map show after the spinner is notified.
     */
    private TreeMap<String, TaxObject> mTaxRegions;

    public TaxRegionSpinnerAdapter(Context context, TreeMap<String, TaxObject> model) {
        this.mContext = context;
        this.mTaxRegions = model;
    }

    @Override
    public int getCount() {
        return mTaxRegions.size();
    }

    @Override
    public Object getItem(int position) {
        // The TreeMap key set is sorted, so with keys "A" and "B" position 1 gives "B"; the key
        // array is rebuilt on every call.
        String keyAtPosition = (String) mTaxRegions.keySet().toArray()[position];
        return mTaxRegions.get(keyAtPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.icon_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, R.layout.icon_spinner_dropdown_item);
    }

    /**
     * Serves both getView and getDropDownView, so a change here affects both spinner states.
     */
    private View getView(int position, View convertView, ViewGroup parent, int viewResId) {
        View row = convertView;

        // Get the view to render this row
        if (row == null) {
            // The context must be an Activity for this cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(viewResId, parent, false);
        }

        View imageView = row.findViewById(R.id.icon_spinner_icon1);
        TextView textView = (TextView) row.findViewById(R.id.icon_spinner_text1);
        TextView subtextView = (TextView) row.findViewById(R.id.icon_spinner_text2);

        //hide the tax icon
        imageView.setVisibility(View.GONE);

        TaxObject taxObj = (TaxObject) getItem(position);

        textView.setText(taxObj.getName());

        // Shows up to three decimals and drops trailing zeros, e.g. 10 gives "10%", 12.5 gives
        // "12.5%" and 8.12345 gives "8.123%".
        final NumberFormat nf = new DecimalFormat("##.###");
        if (taxObj.getTotalTax() != null) {
            subtextView.setText(nf.format(taxObj.getTotalTax()) + "%");
        } else {
            // Cleared so a recycled row does not keep the previous region's percentage.
            subtextView.setText("");
        }

        return row;
    }
}
