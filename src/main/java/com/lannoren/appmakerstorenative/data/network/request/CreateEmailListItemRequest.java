/*
 * Adds an email address to the list of the gadget with the given id and returns the service's
 * response, typed as this request class.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class CreateEmailListItemRequest extends RetrofitSpiceRequest<CreateEmailListItemRequest, LannorenApi> {

    private long gadgetId;
    private String email;

    public CreateEmailListItemRequest(long gadgetId, String email) {
        super(CreateEmailListItemRequest.class, LannorenApi.class);

        this.gadgetId = gadgetId;
        this.email = email;
    }

    @Override
    public CreateEmailListItemRequest loadDataFromNetwork() throws Exception {
        // The retry policy is not cleared here, so RoboSpice's default retry applies, unlike most
        // requests in this package.
        return getService().createEmailListItem(gadgetId, email);
    }
}
