package com.lannoren.appmakerstorenative.data.gadget_item;


import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.utils.GsonParcels;

import java.util.List;
import java.util.Locale;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A take-away category (type "category") or product (type "item"). A null remaining quantity means
 * unlimited stock, a null maximum per order no maximum. rootItem is the category the user came
 * through; prevItem and nextItem cache the neighbours fetched for swiping and are never parcelled.
 */
public class RealmTakeAwayItem extends RealmObject implements RealmItem, GsonParcels.Model {

    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("parent_id")
    private Long parentId;
    private String type;
    private String name;
    private String subtitle;
    private String description;
    private Photo photo;
    @SerializedName("items_count")
    private int itemsCount;
    @SerializedName("products_count")
    private int productsCount;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;
    private float price;
    @SerializedName("initial_price")
    private float initialPrice;
    /** Percent off the initial price. */
    private float discount;
    @SerializedName("show_price_if_zero")
    private boolean showPriceIfZero;
    @SerializedName("remaining_quantity")
    private Integer remainingQuantity;
    @SerializedName("remaining_quantity_alert")
    private int remainingQuantityAlert;
    @SerializedName("quantity_in_pack")
    private int quantityInPack;
    @SerializedName("show_packs_for_one")
    private boolean showPacksForOne;
    @SerializedName("base_qty")
    private Integer baseQty;
    @SerializedName("max_quantity_per_order")
    private Integer maxQuantityPerOrder;
    private String barcode1;
    private String barcode2;
    private Status status;
    @SerializedName("category_name")
    private String categoryName;
    private String vendor;
    @SerializedName("priced_sizes")
    private List<PricedSize> pricedSizes;
    private List<SubProductGroup> subproducts;
    /** The gadget the product belongs to, in a cart that may hold several gadgets' products. */
    @SerializedName("added_widget_id")
    private Long addedWidgetId;
    @SerializedName("deleted_at")
    private String deletedAt;

    /** Set by the app: the price the user chose, and the pages of a category met by swiping. */
    @SerializedName("custom_price")
    private Float customPrice;
    private int totalPagesCount;
    /**
     * Not transient, so the root category travels in the JSON copy. This differs from prevItem and
     * nextItem.
     */
    @SerializedName("root_item")
    private RealmTakeAwayItem rootItem;
    @Ignore
    private transient RealmTakeAwayItem prevItem;
    @Ignore
    private transient RealmTakeAwayItem nextItem;

    @Override
    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getSmallPhoto() {
        // Null when there is no photo.
        return photo == null ? null : photo.getThumb();
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getProductsCount() {
        return productsCount;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    public float getPrice() {
        return price;
    }

    public String getFormattedPrice() {
        // Locale.US always uses a dot, so 12.5 gives "12.50" whatever the device's language.
        return String.format(Locale.US, "%.2f", price);
    }

    public float getInitialPrice() {
        return initialPrice;
    }

    public String getFormattedInitialPrice() {
        return String.format(Locale.US, "%.2f", initialPrice);
    }

    public float getDiscount() {
        return discount;
    }

    public String getFormattedDiscount() {
        // Rounded to a whole percent with a minus sign: 15 gives "-15".
        return String.format(Locale.US, "-%.0f", discount);
    }

    public boolean isShowPriceIfZero() {
        return showPriceIfZero;
    }

    public boolean isRemainingQuantityNotLimited() {
        return remainingQuantity == null;
    }

    public int getRemainingQuantity() {
        // Returns 0 for both unlimited and sold-out stock. Check isRemainingQuantityNotLimited
        // before reading 0 as sold out.
        return remainingQuantity == null ? 0 : remainingQuantity;
    }

    /** The stock to compare counts with: unlimited stock never runs out. */
    public int getRemainingQuantityForCalculations() {
        // With MAX_VALUE, any count compared against the stock stays below it.
        return remainingQuantity == null ? Integer.MAX_VALUE : remainingQuantity;
    }

    public int getRemainingQuantityAlert() {
        return remainingQuantityAlert;
    }

    public int getQuantityInPack() {
        return quantityInPack;
    }

    public boolean isShowPacksForOne() {
        return showPacksForOne;
    }

    public Integer getBaseQty() {
        return baseQty;
    }

    public Integer getMaxQuantityPerOrder() {
        return maxQuantityPerOrder;
    }

    public int getMaxQuantityPerOrderForCalc() {
        // Gives MAX_VALUE without a maximum, so Math.min falls to the stock.
        return maxQuantityPerOrder == null ? Integer.MAX_VALUE : maxQuantityPerOrder;
    }

    /** Neither stock nor a per-order maximum limits the quantity. */
    public boolean isQuantityNotLimited() {
        return remainingQuantity == null && maxQuantityPerOrder == null;
    }

    /** The most one order may hold: the smaller of the stock and the per-order maximum. */
    public int getMaxAvailableQuantity() {
        // For example, stock 3 and maximum 5 give 3, and stock null and maximum 5 give 5. With
        // both null the result is Integer.MAX_VALUE, so check isQuantityNotLimited before showing
        // it.
        return Math.min(getRemainingQuantityForCalculations(), getMaxQuantityPerOrderForCalc());
    }

    public String getBarcode1() {
        return barcode1;
    }

    public String getBarcode2() {
        return barcode2;
    }

    public Status getStatus() {
        return status;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getVendor() {
        return vendor;
    }

    public List<PricedSize> getPricedSizes() {
        return pricedSizes;
    }

    public List<SubProductGroup> getSubproducts() {
        return subproducts;
    }

    public Long getAddedWidgetId() {
        return addedWidgetId;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public Float getCustomPrice() {
        return customPrice;
    }

    public void setCustomPrice(Float customPrice) {
        this.customPrice = customPrice;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public void setTotalPagesCount(int totalPagesCount) {
        this.totalPagesCount = totalPagesCount;
    }

    public RealmTakeAwayItem getRootItem() {
        return rootItem;
    }

    public void setRootItem(RealmTakeAwayItem rootItem) {
        this.rootItem = rootItem;
    }

    public RealmTakeAwayItem getPrevItem() {
        return prevItem;
    }

    public void setPrevItem(RealmTakeAwayItem prevItem) {
        this.prevItem = prevItem;
    }

    public RealmTakeAwayItem getNextItem() {
        return nextItem;
    }

    public void setNextItem(RealmTakeAwayItem nextItem) {
        this.nextItem = nextItem;
    }

    /**
     * Builds the item back from its JSON. prevItem and nextItem come back null because they are
     * transient.
     */
    public static final Creator<RealmTakeAwayItem> CREATOR = GsonParcels.creator(RealmTakeAwayItem.class);

    /** A product's state shown on its page, e.g. "New". */
    public static class Status {
        private String name;

        public String getName() {
            return name;
        }
    }

    /** A size with a price of its own. */
    public static class PricedSize {
        /**
         * These are plain classes, not Realm objects. The lists holding them live only on the
         * parsed or parcelled copy.
         */
        private long id;
        private String name;
        private float price;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public float getPrice() {
            return price;
        }
    }

    /** A group of options: one of them when limited, any of them otherwise. */
    public static class SubProductGroup {
        private long id;
        private String name;
        private boolean limited;
        /**
         * Null when the JSON has no children.
         */
        private List<SubProduct> children;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isLimited() {
            return limited;
        }

        public List<SubProduct> getChildren() {
            return children;
        }
    }

    /** An option of a group: named and priced as a size is. */
    public static class SubProduct extends PricedSize {
    }

    /** One page of items, and how many pages there are. */
    public static class TakeAwayGadgetItemWrapper {
        private List<RealmTakeAwayItem> items;
        /**
         * Read from "total_pages_count"; it is copied onto items through setTotalPagesCount.
         */
        @SerializedName("total_pages_count")
        private int totalPagesCount;

        public List<RealmTakeAwayItem> getItems() {
            return items;
        }

        public int getTotalPagesCount() {
            return totalPagesCount;
        }
    }
}
