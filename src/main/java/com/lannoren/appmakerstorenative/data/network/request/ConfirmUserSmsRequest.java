/*
 * Confirms a user's SMS by posting the given token as a one-field JSON body, with retries disabled
 * and no result.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Confirm user sms request
 */
public class ConfirmUserSmsRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    private JsonObject body;

    public ConfirmUserSmsRequest(String token) {
        super(Void.class, LannorenApi.class);
        // Built once in the constructor, so a token "1234" always yields the body
        // {"token":"1234"}.
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().confirmUserSms(body);
    }

}
