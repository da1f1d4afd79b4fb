/*
 * Lists delivery locations as a title and one joined address line. The caller sets the list and
 * the click listener. When the location editor returns, the caller passes its result to
 * processActivityResult, which edits the list in place and notifies only the affected row. Rows
 * are matched by id, so a location with a null id never matches: saving it adds a row and removing
 * it does nothing.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's delivery locations, each by title and address; a tap hands the location on.
 */
public class DeliveryLocationsAdapter extends RecyclerView.Adapter<DeliveryLocationsAdapter.ViewHolder> {

    private final Context mContext;
    private List<DeliveryLocation> mData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private boolean mShowEditIcon;

    public DeliveryLocationsAdapter(Context context) {
        mContext = context;
    }

    public List<DeliveryLocation> getData() {
        return mData;
    }

    public void setData(List<DeliveryLocation> data) {
        // Copied, so the adapter can add and remove rows without touching the caller's list. A
        // null list becomes empty.
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    /**
     * No notify here, so the icon changes only for rows bound after this call.
     */
    public void setShowEditIcon(boolean showEditIcon) {
        mShowEditIcon = showEditIcon;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Follows the location editor's result: a removed location leaves the list, a saved one
     * replaces the row with its id or, when new, is added.
     */
    public void processActivityResult(int resultCode, Intent data) {
        // Results without a location extra change nothing, whatever the result code.
        if (data == null || !data.hasExtra(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)) {
            return;
        }
        DeliveryLocation location = data.getParcelableExtra(DeliveryLocationFragment.ARG_DELIVERY_LOCATION);
        int index = indexOf(location);
        // Result codes other than remove and RESULT_OK leave the list as it is.
        if (resultCode == DeliveryLocationFragment.RESULT_CODE_REMOVE) {
            if (index >= 0) {
                mData.remove(index);
                notifyItemRemoved(index);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (index >= 0) {
                mData.set(index, location);
                notifyItemChanged(index);
            } else {
                // New locations go to the end of the list.
                mData.add(location);
                notifyItemInserted(mData.size() - 1);
            }
        }
    }

    private int indexOf(DeliveryLocation location) {
        // A null id matches nothing, not even another row whose id is null.
        if (location.getId() != null) {
            for (int i = 0; i < mData.size(); i++) {
                if (location.getId().equals(mData.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_delivery_location, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeliveryLocation location = mData.get(position);
        holder.tvTitle.setText(location.getTitle());
        List<String> parts = new ArrayList<>();
        // Empty and null parts are skipped, so no stray commas appear. Address "Main St 1", no
        // zipcode, city "Berlin" and an empty country give "Main St 1, Berlin".
        for (String part : new String[]{location.getAddress(), location.getZipcode(), location.getCity(), location.getCountry()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        holder.tvAddress.setText(TextUtils.join(", ", parts));
        // The icon is only shown. A tap anywhere on the row goes to the listener.
        holder.ivEdit.setVisibility(mShowEditIcon ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(location);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(DeliveryLocation location);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvAddress;
        final ImageView ivEdit;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            ivEdit = itemView.findViewById(R.id.ivEdit);
        }
    }
}
