/*
 * Fetches a forecast for a latitude and longitude given as strings, passing the default locale's
 * language code.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;

public class ForecastRequest extends RetrofitSpiceRequest<ForecastItem, LannorenApi> {

    private String latitude;
    private String longitude;
    private String locale;

    public ForecastRequest(String latitude, String longitude) {
        super(ForecastItem.class, LannorenApi.class);

        this.latitude = latitude;
        this.longitude = longitude;
        // Only the language code is sent, for example "en" for an English locale. It is read at
        // construction, so a locale change before execution is not seen.
        this.locale = Locale.getDefault().getLanguage();
    }

    @Override
    public ForecastItem loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().getForecastItem(latitude, longitude, locale);
    }
}
