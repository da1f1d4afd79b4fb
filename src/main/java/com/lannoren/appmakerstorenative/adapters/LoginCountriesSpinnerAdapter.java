/*
 * Spinner adapter over a list of Country, held by reference. The closed spinner and the drop-down
 * both bind through bind, each with its own platform layout, and show the country name. getItemId
 * returns the country's id.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.Country;

import java.util.List;

/**
 * The countries of a spinner, by name; the list may be live Realm results.
 */
public class LoginCountriesSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<Country> mCountries;

    public LoginCountriesSpinnerAdapter(Context context, List<Country> countries) {
        mInflater = LayoutInflater.from(context);
        // Not copied, so the count and the items follow the given list. The spinner redraws only
        // when it is notified of a change.
        mCountries = countries;
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Country getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // Both platform spinner layouts have a TextView as root, so a recycled convertView is cast
        // and reused. Only its text is replaced.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(layout, parent, false));
        view.setText(getItem(position).getName());
        return view;
    }
}
