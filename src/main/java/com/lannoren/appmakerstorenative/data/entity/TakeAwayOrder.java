/*
 * Maps an order to and from JSON with Gson and is Parcelable through a CREATOR from GsonParcels.
 * compareTo gives the natural order used when a list of orders is sorted. OrdersAdapter matches
 * the widgets ids here against the gadget ids it was given.
 */
package com.lannoren.appmakerstorenative.data.entity;


import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.utils.GsonParcels;

import java.util.List;

/**
 * A cart or a placed order: its items, the take-away gadgets they come from (widgets), and the tax
 * that applies. Orders sort newest first.
 */
public class TakeAwayOrder implements GsonParcels.Model, Comparable<TakeAwayOrder> {

    private long id;
    private String status;
    @SerializedName("created_at")
    private String createdAt;
    private List<OrderItem> items;
    private List<Long> widgets;
    @SerializedName("tax_percent")
    private double taxPercent;
    @SerializedName("tax_is_included")
    private boolean taxIsIncluded;
    @SerializedName("tax_title")
    private String taxTitle;
    private float total;
    @SerializedName("payment_solution")
    private String paymentSolution;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public List<Long> getWidgets() {
        return widgets;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public boolean getTaxIsIncluded() {
        return taxIsIncluded;
    }

    public String getTaxTitle() {
        return taxTitle;
    }

    public float getTotal() {
        return total;
    }

    public String getPaymentSolution() {
        return paymentSolution;
    }

    @Override
    public int compareTo(TakeAwayOrder other) {
        // ISO dates order as text; the later id wins a tie
        String a = createdAt == null ? "" : createdAt;
        String b = other.createdAt == null ? "" : other.createdAt;
        // Comparing b with a reverses the usual order: when this order's date text is greater, the
        // result is negative and this order sorts first. Null dates become "", which sorts after
        // any other date. On a tie, id 9 sorts before id 5.
        int result = b.compareTo(a);
        return result != 0 ? result : Long.compare(other.id, id);
    }

    public static final Creator<TakeAwayOrder> CREATOR = GsonParcels.creator(TakeAwayOrder.class);
}
