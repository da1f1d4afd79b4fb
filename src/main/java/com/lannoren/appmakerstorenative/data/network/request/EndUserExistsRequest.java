package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.RetrofitError;

/**
 * Asks the server whether the current end user exists.
 */
public class EndUserExistsRequest extends RetrofitSpiceRequest<Boolean, LannorenApi> {

    public EndUserExistsRequest() {
        super(Boolean.class, LannorenApi.class);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        try {
            return getService().isUserExists()
                    .get("exist")
                    .getAsBoolean();
        } catch (RetrofitError e) {
            // 404 means no user, 422 gives null for an undetermined result, and any other error
            // status is treated as existing; an error with no response (no network) stays an error.
            if (e.getResponse() == null) {
                throw e;
            }
            int code = e.getResponse().getStatus();
            if (code == 404) {
                return false;
            } else if (code == 422) {
                return null;
            } else {
                return true;
            }
        }
    }
}
