/*
 * The caller builds the rows as CartItem (headers, products and options) and passes them to
 * setData. Each row is bound by type to the header layout or the product layout. Plus and minus
 * change the OrderItem's quantity in place and copy it to the product's options. The remove
 * buttons only call CartCallback, which owns changes to the row list. recalculate follows each
 * quantity change and each single remove. Currency codes come from the gadget's Realm settings and
 * are cached per gadget id.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.realm.Realm;

/**
 * The cart's rows: products (type 1) with + / - and remove, their options (type 2) with remove,
 * and the headers of the available (3) and unavailable (4) rows. Prices show in the currency of
 * the gadget each product comes from.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    public static final int TYPE_PRODUCT = 1;
    public static final int TYPE_SUBPRODUCT = 2;
    public static final int TYPE_HEADER_AVAILABLE = 3;
    public static final int TYPE_HEADER_UNAVAILABLE = 4;

    private final Context mContext;
    private final Realm mRealm;
    /**
     * Filled by getCurrency. A gadget without a currency is cached as an empty string, so it is
     * looked up only once.
     */
    private final Map<Long, String> mCurrencies = new HashMap<>();
    private List<CartItem> mData = new ArrayList<>();
    private CartCallback mCartCallback;

    public CartAdapter(Context context, Realm realm) {
        mContext = context;
        mRealm = realm;
    }

    public List<CartItem> getData() {
        return mData;
    }

    public void setData(List<CartItem> data) {
        // Copied, so changes to the caller's list don't reach the adapter unnoticed. A null list
        // gives an empty cart.
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void setCartCallback(CartCallback cartCallback) {
        mCartCallback = cartCallback;
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both header types share one layout; products and options share the other.
        boolean header = viewType == TYPE_HEADER_AVAILABLE || viewType == TYPE_HEADER_UNAVAILABLE;
        int layout = header ? R.layout.list_item_take_away_cart_header : R.layout.list_item_take_away_cart_product;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartItem item = mData.get(position);
        if (item.type == TYPE_HEADER_AVAILABLE || item.type == TYPE_HEADER_UNAVAILABLE) {
            boolean unavailable = item.type == TYPE_HEADER_UNAVAILABLE;
            holder.tvTitle.setText(unavailable ? R.string.take_away_cart_unavailable_products : R.string.take_away_cart_available_products);
            // Only the unavailable header offers remove-all.
            holder.btnRemoveAll.setVisibility(unavailable ? View.VISIBLE : View.GONE);
            holder.btnRemoveAll.setOnClickListener(v -> {
                if (mCartCallback != null) {
                    mCartCallback.onRemoveAllUnavailable();
                }
            });
            return;
        }
        OrderItem orderItem = item.orderItem;
        // Falls back to the product's name when the order row has no name of its own.
        String name = orderItem.getName();
        RealmTakeAwayItem product = orderItem.getProduct();
        if (TextUtils.isEmpty(name) && product != null) {
            name = product.getName();
        }
        // The size goes in brackets after the name, for example "Pizza (Large)".
        if (orderItem.getSize() != null) {
            name += " (" + orderItem.getSize().getName() + ")";
        }
        holder.tvTitle.setText(name);
        // Shows the line total, price times quantity, to two decimals with a dot whatever the
        // device locale. For example, price 2.5 and quantity 3 give "7.50 EUR".
        holder.tvPrice.setText(String.format(Locale.US, "%.2f %s", orderItem.getPrice() * orderItem.getQuantity(), getCurrency(item.addedWidgetId)));
        holder.tvQuantity.setText(String.valueOf(orderItem.getQuantity()));
        boolean isProduct = item.isProduct();
        // Only available products can change quantity. Options show no counter, because their
        // quantity follows the product's.
        boolean changeable = isProduct && item.available;
        holder.btnPlus.setVisibility(changeable ? View.VISIBLE : View.GONE);
        holder.btnMinus.setVisibility(changeable ? View.VISIBLE : View.GONE);
        holder.tvQuantity.setVisibility(isProduct ? View.VISIBLE : View.GONE);
        // Unavailable rows are dimmed to half opacity but can still be removed.
        holder.itemView.setAlpha(item.available ? 1f : 0.5f);
        // The listeners capture the item bound here. When the view is reused, binding again
        // replaces them.
        holder.btnPlus.setOnClickListener(v -> changeQuantity(item, 1));
        holder.btnMinus.setOnClickListener(v -> changeQuantity(item, -1));
        holder.btnRemove.setOnClickListener(v -> {
            if (mCartCallback != null) {
                mCartCallback.onCartItemRemoved(item);
                mCartCallback.recalculate();
            }
        });
    }

    /**
     * One unit more, as far as stock and the per-order maximum allow, or one less, down to the
     * product's minimum (1 at least). Its options follow the product's quantity.
     */
    private void changeQuantity(CartItem item, int delta) {
        OrderItem orderItem = item.orderItem;
        RealmTakeAwayItem product = orderItem.getProduct();
        int quantity = orderItem.getQuantity() + delta;
        // The minimum is the product's base quantity, but never below 1. Base quantity 3 gives a
        // minimum of 3; base quantity 0, none, or no product gives 1.
        int min = product != null && product.getBaseQty() != null ? Math.max(1, product.getBaseQty()) : 1;
        // For example, quantity 3 with minimum 3 and delta -1 gives 2, which is below 3, so
        // nothing changes.
        if (quantity < min) {
            return;
        }
        // The limit applies only to increases on limited products. With a maximum of 5, quantity 5
        // + 1 = 6 is refused. Decreases never hit this check.
        if (delta > 0 && product != null && !product.isQuantityNotLimited() && quantity > product.getMaxAvailableQuantity()) {
            return;
        }
        orderItem.setQuantity(quantity);
        // Each option is set to the product's count, not increased by the delta.
        if (orderItem.getSubProducts() != null) {
            for (OrderItem subProduct : orderItem.getSubProducts()) {
                subProduct.setQuantity(quantity);
            }
        }
        // The whole list is refreshed, because the product row and its option rows all changed.
        notifyDataSetChanged();
        if (mCartCallback != null) {
            mCartCallback.recalculate();
        }
    }

    private String getCurrency(Long gadgetId) {
        // Rows with no gadget, headers among them, show no currency code.
        if (gadgetId == null) {
            return "";
        }
        String currency = mCurrencies.get(gadgetId);
        if (currency == null) {
            RealmGadget gadget = mRealm.where(RealmGadget.class).equalTo("id", gadgetId).findFirst();
            // A missing gadget, settings or currency gives an empty string.
            currency = gadget != null && gadget.getSettings() != null && gadget.getSettings().getCurrency() != null
                    ? gadget.getSettings().getCurrency().getCode() : "";
            mCurrencies.put(gadgetId, currency);
        }
        return currency;
    }

    /** A row: type, the cart row it shows (none for headers), its gadget and cart row id. */
    public static class CartItem {
        /**
         * type selects the layout and binding; orderItem is null for headers; addedWidgetId picks
         * the gadget whose currency prices show in; available controls dimming and whether plus
         * and minus show.
         */
        private final int type;
        private final OrderItem orderItem;
        private final Long addedWidgetId;
        private final long orderItemId;
        private final boolean available;

        public CartItem(int type, OrderItem orderItem, Long addedWidgetId, long orderItemId, boolean available) {
            this.type = type;
            this.orderItem = orderItem;
            this.addedWidgetId = addedWidgetId;
            this.orderItemId = orderItemId;
            this.available = available;
        }

        public int getType() {
            return type;
        }

        public OrderItem getOrderItem() {
            return orderItem;
        }

        public Long getAddedWidgetId() {
            return addedWidgetId;
        }

        public long getOrderItemId() {
            return orderItemId;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isProduct() {
            return type == TYPE_PRODUCT;
        }
    }

    public interface CartCallback {
        void onCartItemRemoved(CartItem itemToRemove);

        void onRemoveAllUnavailable();

        /** Quantities changed or a row went: totals are due again. */
        void recalculate();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvPrice;
        final TextView tvQuantity;
        final ImageButton btnPlus;
        final ImageButton btnMinus;
        final ImageButton btnRemove;
        final View btnRemoveAll;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            btnPlus = itemView.findViewById(R.id.btnPlus);
            btnMinus = itemView.findViewById(R.id.btnMinus);
            btnRemove = itemView.findViewById(R.id.btnRemove);
            btnRemoveAll = itemView.findViewById(R.id.btnRemoveAll);
        }
    }
}
