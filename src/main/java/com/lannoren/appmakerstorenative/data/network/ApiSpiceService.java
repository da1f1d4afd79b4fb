package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.di.ApiComponent;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

/**
 * RoboSpice service that runs every request against LannorenApi, taking its converter, HTTP
 * client and RestAdapter builder from the application's ApiComponent.
 */
public class ApiSpiceService extends RetrofitGsonSpiceService {

    private ApiComponent mApiComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so requests built with LannorenApi.class can resolve it through
        // getService().
        addRetrofitInterface(LannorenApi.class);
    }

    @Override
    public int getThreadCount() {
        // At most three requests run at the same time.
        return 3;
    }

    @Override
    protected String getServerUrl() {
        return "http://api.example";
    }

    public ApiComponent getApiComponent() {
        // Fetched once, on first use, and then reused.
        if (mApiComponent == null) {
            mApiComponent = AMSApplication.Companion.get(this).getApiComponent();
        }
        return mApiComponent;
    }

    @Override
    protected Converter createConverter() {
        return getApiComponent().getConverter();
    }

    protected OkHttpClient getOkHttpClient() {
        return getApiComponent().getOkHttpClient();
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        return getApiComponent().getRestAdapterBuilder();
    }
}
