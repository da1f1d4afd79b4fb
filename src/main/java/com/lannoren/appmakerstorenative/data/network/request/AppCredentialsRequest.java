/*
 * Fetches app credentials from LannorenApi, passes them to AppCredentials.update on the worker
 * thread before returning them, and keeps RoboSpice's default retry policy because none is
 * cleared.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class AppCredentialsRequest extends RetrofitSpiceRequest<AppCredentials, LannorenApi> {

    public AppCredentialsRequest() {
        super(AppCredentials.class, LannorenApi.class);
    }

    @Override
    public AppCredentials loadDataFromNetwork() {
        AppCredentials response = getService().getAppCredentials();
        AppCredentials.update(response);
        return response;
    }
}
