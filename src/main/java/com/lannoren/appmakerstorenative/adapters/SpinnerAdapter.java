/*
 * Backs a Spinner with a list of SpinnerItem objects that setData replaces. The closed spinner and
 * its dropdown share one bind routine and differ only in the platform layout they inflate.
 * getItemId returns each item's own id, so a selection gives the caller that id rather than the
 * position.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of titled choices; a choice's id is its item id, so a selection reports it.
 */
public class SpinnerAdapter extends BaseAdapter {

    private final Context mContext;
    private List<SpinnerItem> mData = new ArrayList<>();

    public SpinnerAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<SpinnerItem> data) {
        // A null list becomes an empty one, so getCount returns 0 and getItem is not reached.
        mData = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SpinnerItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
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
        // A recycled view is reused when one is offered, and only a new view is inflated. The cast
        // relies on the root of both platform spinner layouts being a TextView. The title is set
        // on every call, so a reused view never keeps an old title.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext).inflate(layout, parent, false));
        view.setText(getItem(position).getTitle());
        return view;
    }

    /**
     * Serializable, so a list of these can be written through Java serialization, for example into
     * a Bundle.
     */
    public static class SpinnerItem implements Serializable {
        private final long id;
        private final String title;

        public SpinnerItem(long id, String title) {
            this.id = id;
            this.title = title;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
