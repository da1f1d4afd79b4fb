/*
 * Downloads the country list, replaces each name with the device locale's display name for its ISO
 * code where one exists, saves the list to the default Realm and returns it.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

import java.util.Locale;

/**
 * Get countries list request
 */
public class CountriesListRequest extends RetrofitSpiceRequest<Country.CountryList, LannorenApi> {

    public CountriesListRequest() {
        super(Country.CountryList.class, LannorenApi.class);
    }

    @Override
    public Country.CountryList loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        Country.CountryList countryItems = getService().getCountryItems();

        for (Country country: countryItems) {
            String iso2 = country.getIso2();
            // Entries with no code, or with the code "--", keep the name the server sent.
            if (!TextUtils.isEmpty(iso2) && !iso2.equals("--")) {
                Locale locale = new Locale("", iso2);
                // A Locale with an empty language and this country code gives the country's name
                // in the default locale, so "DE" shows as Germany on an English device.
                String countryName = locale.getDisplayCountry();

                if (!TextUtils.isEmpty(countryName)) {
                    country.setName(countryName);
                    // Upper-case copy of the same name, using the default locale's case rules.
                    country.setNameSearch(countryName.toUpperCase());
                }
            }
        }

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.insertOrUpdate(countryItems));
        realm.close();

        return countryItems;
    }

}
