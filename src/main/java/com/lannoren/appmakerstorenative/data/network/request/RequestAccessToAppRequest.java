/*
 * Sends an access request for the protected app with the model the caller built, and returns the
 * server's answer parsed as ErrorResponse; it is sent once, without retries.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;

/**
 * Asks the app's owner for access to the protected app, with the answered captcha.
 */
public class RequestAccessToAppRequest extends BaseRetrofitSpiceRequest<ErrorResponse> {

    /**
     * Held as given and passed unchanged to requestAccess when the request runs.
     */
    private final RequestAccessModel requestAccessModel;

    public RequestAccessToAppRequest(RequestAccessModel requestAccessModel) {
        super(ErrorResponse.class);
        this.requestAccessModel = requestAccessModel;
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        // Cleared so the access request is not sent again after a failure.
        setRetryPolicy(null);
        return getService().requestAccess(requestAccessModel);
    }
}
