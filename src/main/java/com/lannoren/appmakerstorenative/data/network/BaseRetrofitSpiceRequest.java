package com.lannoren.appmakerstorenative.data.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Base retrofit spice request
 * <p/>
 * Work with {@link LannorenApi}
 */
public abstract class BaseRetrofitSpiceRequest<T> extends RetrofitSpiceRequest<T, LannorenApi> {

    /**
     * Fixes the service interface to LannorenApi, so subclasses pass only the result class.
     */
    public BaseRetrofitSpiceRequest(Class<T> clazz) {
        super(clazz, LannorenApi.class);
    }

}
