/*
 * Asks the server to restore a password for an account identified by email or phone.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class ForgotPasswordRequest extends RetrofitSpiceRequest<Void, LannorenApi> {

    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_PHONE = 1;

    private JsonObject body;

    /**
     * The body is {"end_user": {"email": value}} for TYPE_EMAIL; any other type, not just
     * TYPE_PHONE, produces {"end_user": {"phone": value}}.
     */
    public ForgotPasswordRequest(int type, String value) {
        super(Void.class, LannorenApi.class);

        body = new JsonObject();
        final JsonObject jsonObject = new JsonObject();
        body.add("end_user", jsonObject);

        if (type == TYPE_EMAIL) {
            jsonObject.addProperty("email", value);
        } else {
            jsonObject.addProperty("phone", value);
        }
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().restorePassword(body);
    }
}
