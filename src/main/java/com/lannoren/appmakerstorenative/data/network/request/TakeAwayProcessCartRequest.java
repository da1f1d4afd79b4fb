/*
 * Submits the take-away cart as an order, sending a payment choice, the session token and the
 * delivery address fields. setDeliveryLocation has to be called before the request executes,
 * because loadDataFromNetwork reads the fields when it runs.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayProcessCartRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private String payment;
    private String apiSessionToken;
    /**
     * The chosen delivery address (setDeliveryLocation); left null, they are not sent.
     */
    private String mAddressStreet;
    private String mAddressCity;
    private String mAddressCountry;
    private String mAddressLatitude;
    private String mAddressLongitude;

    public TakeAwayProcessCartRequest(long widgetId, String payment) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.payment = payment;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    /** The address the order is delivered to; null for none. */
    public void setDeliveryLocation(DeliveryLocation location) {
        if (location != null) {
            mAddressStreet = location.getAddress();
            mAddressCity = location.getCity();
            mAddressCountry = location.getCountry();
        }
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // Each address argument is passed as it stands, including null.
        getService().takeAwayProcessOrder(widgetId, payment, apiSessionToken, mAddressStreet, mAddressCity, mAddressCountry, mAddressLatitude, mAddressLongitude);
        return null;
    }

}
