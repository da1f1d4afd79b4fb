/*
 * Binds a list of TakeAwayOrder objects into order rows. setData replaces the list and the gadget
 * filter together and redraws every row. The adapter formats each order's fields and gets the
 * status text and background from TakeAwayOrderHistory. It names the order's gadgets by matching
 * its widget ids against the gadget list given at construction. Row taps and reorder-button taps
 * go to the two callbacks of one optional listener.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter.SpinnerItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayOrderHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user's orders: number, date, status, total and, while all gadgets are shown, the gadget of
 * each; a row opens the order, its cart button orders it again.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * A null gadget list becomes an empty one, so getGadgetTitles finds nothing to match instead
     * of failing.
     */
    private final List<SpinnerItem> mGadgets;
    private final String mCurrency;
    private List<TakeAwayOrder> mData = new ArrayList<>();
    private long mFilterGadgetId;
    /**
     * Only chooses the reorder button's content description. setApplyFFG does not notify, so rows
     * that are already bound keep their old description until they are bound again.
     */
    private boolean mApplyFFG;
    private OnItemClickListener mOnItemClickListener;

    public OrdersAdapter(Context context, List<SpinnerItem> gadgets, String currency) {
        mContext = context;
        mGadgets = gadgets == null ? new ArrayList<>() : gadgets;
        mCurrency = currency;
    }

    public void setApplyFFG(boolean applyFFG) {
        mApplyFFG = applyFFG;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /** The orders to show, and the gadget they were filtered by (0: all gadgets). */
    public void setData(List<TakeAwayOrder> data, long filterGadgetId) {
        // A null list becomes an empty one, so getItemCount returns 0.
        mData = data == null ? new ArrayList<>() : data;
        mFilterGadgetId = filterGadgetId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_take_away_order, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TakeAwayOrder order = mData.get(position);
        holder.tvTitle.setText(mContext.getString(R.string.order_number, order.getId()));
        holder.tvDate.setText(order.getCreatedAt());
        // A missing status is treated as the new status, so both the label and the background
        // always get a value.
        String status = order.getStatus() == null ? TakeAwayOrderHistory.Companion.getSTATUS_NEW() : order.getStatus();
        holder.tvStatus.setText(TakeAwayOrderHistory.Companion.getStatus(mContext, status));
        ViewCompat.setBackground(holder.tvStatus, TakeAwayOrderHistory.Companion.getBackgroundForStatus(mContext, status));
        // Locale.US fixes the decimal separator as a dot. For example, a total of 12.5 with
        // currency "EUR" shows as "12.50 EUR".
        holder.tvTotal.setText(String.format(Locale.US, "%.2f %s", order.getTotal(), mCurrency));
        // Gadget names are only built when the filter is 0. Under a specific gadget filter the
        // text is null, so the view below is hidden.
        String gadgets = mFilterGadgetId == 0 ? getGadgetTitles(order) : null;
        holder.tvGadget.setText(gadgets);
        // Set on every bind for recycled holders. An empty result, where no gadget matched, also
        // hides the view.
        holder.tvGadget.setVisibility(gadgets == null || gadgets.isEmpty() ? View.GONE : View.VISIBLE);
        holder.btnReorder.setContentDescription(mContext.getString(mApplyFFG ? R.string.take_away_reorder_ffg : R.string.take_away_reorder));
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(order);
            }
        });
        holder.btnReorder.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onCartClick(order);
            }
        });
    }

    /**
     * Builds a comma-separated list of titles in the order of mGadgets, not the order of the
     * order's widgets. For example, with gadgets (0,"All"), (4,"A"), (7,"B") and widgets [7, 4],
     * the result is "A, B". When widgets is null, the result is "".
     */
    private String getGadgetTitles(TakeAwayOrder order) {
        StringBuilder titles = new StringBuilder();
        if (order.getWidgets() != null) {
            for (SpinnerItem gadget : mGadgets) {
                // Id 0 is skipped, the same value setData uses for "all gadgets", so an entry with
                // that id is never listed. The long id is boxed to a Long, so contains compares it
                // by value with the list's Long entries.
                if (gadget.getId() != 0 && order.getWidgets().contains(gadget.getId())) {
                    titles.append(titles.length() > 0 ? ", " : "").append(gadget.getTitle());
                }
            }
        }
        return titles.toString();
    }

    public interface OnItemClickListener {
        void onClick(TakeAwayOrder item);

        /** The order's cart button: order it again. */
        void onCartClick(TakeAwayOrder item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvDate;
        final TextView tvStatus;
        final TextView tvTotal;
        final TextView tvGadget;
        final ImageButton btnReorder;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvGadget = itemView.findViewById(R.id.tvGadget);
            btnReorder = itemView.findViewById(R.id.btnReorder);
        }
    }
}
