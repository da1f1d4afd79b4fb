/*
 * Asks the server to send a new SMS code, posting an empty JSON object as the body.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetNewSmsCodeRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    /**
     * Nothing adds to this object, so the body is always {} and the request carries no data of its
     * own.
     */
    private JsonObject body = new JsonObject();

    public GetNewSmsCodeRequest() {
        super(Void.class, LannorenApi.class);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Retry is off, so the framework never sends a second code request after a failure.
        setRetryPolicy(null);
        return getService().requestNewSmsCode(body);
    }
}
