package com.lannoren.appmakerstorenative.managers;

import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;

import io.realm.Realm;

/**
 * Keeps the local cart (RealmCart) of each take-away gadget: units per product, changed at once on
 * the user's taps and replaced by the backend's cart whenever one arrives.
 */
public class CartController {

    private static final CartController INSTANCE = new CartController();

    public static CartController getInstance() {
        return INSTANCE;
    }

    private CartController() {
    }

    /** All units in the gadget's cart. */
    public int getTotalCount(Realm realm, long gadgetId) {
        // Sums the count of the gadget's rows; 0 when the cart is empty.
        return realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).sum("count").intValue();
    }

    public int getTotalProductCount(Realm realm, long gadgetId, long productId) {
        RealmCart row = find(realm, gadgetId, productId);
        return row == null ? 0 : row.getCount();
    }

    /** One unit more, or one less (never below none). */
    public void addProduct(Realm realm, long gadgetId, RealmTakeAwayItem product, boolean add) {
        if (product == null) {
            return;
        }
        // The read and the write happen in one transaction, so two quick taps cannot both start
        // from the same old count.
        realm.executeTransaction(r -> {
            RealmCart row = find(r, gadgetId, product.getId());
            // Taking one from a count of 1 deletes the row. Taking one from a product not in the
            // cart does nothing.
            int count = (row == null ? 0 : row.getCount()) + (add ? 1 : -1);
            if (count > 0) {
                // Replaces any row with the same id, so a product has at most one row.
                r.insertOrUpdate(new RealmCart(gadgetId, product.getId(), count));
            } else if (row != null) {
                row.deleteFromRealm();
            }
        });
    }

    /** Takes the product out of the cart, all its units. */
    public void removeProduct(Realm realm, long gadgetId, RealmTakeAwayItem product) {
        if (product == null) {
            return;
        }
        realm.executeTransaction(r -> {
            RealmCart row = find(r, gadgetId, product.getId());
            if (row != null) {
                row.deleteFromRealm();
            }
        });
    }

    /** Makes the gadget's cart hold what the order holds; a null order empties it. */
    public void updateCart(TakeAwayOrder order, Realm realm, long gadgetId) {
        realm.executeTransaction(r -> {
            // The old rows go in the same transaction that adds the new ones, so readers never see
            // the cart half rebuilt.
            r.where(RealmCart.class).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm();
            if (order == null || order.getItems() == null) {
                return;
            }
            for (OrderItem item : order.getItems()) {
                RealmTakeAwayItem product = item.getProduct();
                // Order lines without a product are skipped.
                if (product == null) {
                    continue;
                }
                RealmCart row = find(r, gadgetId, product.getId());
                // A product listed twice in the order adds up. Lines with quantities 2 and 1 give
                // one row with 3.
                int count = (row == null ? 0 : row.getCount()) + item.getQuantity();
                r.insertOrUpdate(new RealmCart(gadgetId, product.getId(), count));
            }
        });
    }

    private static RealmCart find(Realm realm, long gadgetId, long productId) {
        // Rows are found by the id "gadgetId_productId". For example, gadget 3 and product 17 give
        // "3_17".
        return realm.where(RealmCart.class).equalTo("id", gadgetId + "_" + productId).findFirst();
    }
}
