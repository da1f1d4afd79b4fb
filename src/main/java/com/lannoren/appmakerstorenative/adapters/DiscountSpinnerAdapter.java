/*
 * Spinner adapter over Discount rows. getItemId returns the discount's id, so a selection maps
 * back to its discount. Each row is a single TextView. BaseAdapter's drop-down rows also come from
 * getView.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.Discount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The discounts to choose from, each as "title (-percent%)".
 */
public class DiscountSpinnerAdapter extends BaseAdapter {

    private final Context mContext;
    private List<Discount> mData = new ArrayList<>();

    public DiscountSpinnerAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Discount> data) {
        // Unlike the other adapters here, the given list is kept by reference, not copied. Null
        // becomes an empty list.
        mData = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Discount getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter inflates simple_list_item_1 here, whose root is a TextView, so a
        // recycled convertView can be cast and reused.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
        Discount discount = getItem(position);
        // The percent is rounded to whole numbers. Title "Staff" with percent 15.0 gives "Staff
        // (-15%)". The doubled %% prints one percent sign.
        view.setText(String.format(Locale.US, "%s (-%.0f%%)", discount.getTitle(), discount.getPercent()));
        return view;
    }
}
