/*
 * Removes one cart entry of a given kind from a widget's take-away cart, turning the item type
 * into the plural form passed to the service.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayRemoveItemFromCartRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private final long itemId;
    private String itemType;
    private String apiSessionToken;

    public TakeAwayRemoveItemFromCartRequest(long widgetId, String itemType, long itemId) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.itemType = itemType;
        this.itemId = itemId;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().takeAwayRemoveItemFromCart(widgetId, convertItemTypeToParam(itemType), itemId, apiSessionToken);
        return null;
    }

    /**
     * Maps singular type names to plural ones, so "size" becomes "sizes" and any unknown string
     * becomes "products"; a null itemType throws NullPointerException, as a switch on a null
     * String does.
     */
    private static String convertItemTypeToParam(final String itemType) {
        switch (itemType) {
            case "product":
                return "products";
            case "subproduct":
                return "subproducts";
            case "size":
                return "sizes";
            default:
                return "products";
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
