package com.evvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telrevik.swipehqc.R;
import com.evvobex.model.SwipeRegion;

/**
 * Populate the Swipe regions, each with its flag and country name, into a spinner.
 */
public class RegionSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private Object[] mRegions;

    public RegionSpinnerAdapter(Context context) {
        this.mContext = context;
        this.mRegions = SwipeRegion.getAllRegions();
    }

    @Override
    public int getCount() {
        return mRegions.length;
    }

    @Override
    public Object getItem(int position) {
        return mRegions[position];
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

    private View getView(int position, View convertView, ViewGroup parent, int viewResId) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(viewResId, parent, false);
        }

        ImageView imageView = (ImageView) row.findViewById(R.id.icon_spinner_icon1);
        TextView textView = (TextView) row.findViewById(R.id.icon_spinner_text1);
        TextView subtextView = (TextView) row.findViewById(R.id.icon_spinner_text2);

        SwipeRegion region = (SwipeRegion) getItem(position);
        imageView.setImageResource(region.getCountryIcon());
        textView.setText(region.getCountryName());
        subtextView.setText(region.getCountryCode());

        return row;
    }
}
