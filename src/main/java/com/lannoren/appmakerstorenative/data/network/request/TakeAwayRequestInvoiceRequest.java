/*
 * Asks the service to issue an invoice for a widget's take-away order, using the session token
 * read at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayRequestInvoiceRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private final long widgetId;
    private String apiSessionToken;

    public TakeAwayRequestInvoiceRequest(long widgetId) {
        super(Void.class, LannorenApi.class);
        this.widgetId = widgetId;
        this.apiSessionToken = SessionToken.getSessionToken();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // setRetryPolicy is not called, so the default retry policy applies; the type is Void, so
        // null is returned.
        getService().takeAwayRequestInvoice(widgetId, apiSessionToken);
        return null;
    }

}
