package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Sort;

/**
 * Lists the countries with their phone codes; the one tapped is returned as "arg_phone_code".
 */
public class PhoneCodeChooserFragment extends BaseAppFragment {

    public static final int REQUEST_CODE = 12;
    public static final String ARG_PHONE_CODE = "arg_phone_code";

    private ArrayAdapter<String> mAdapter;
    private final List<String> mCodes = new ArrayList<>();

    public static void startInActivityForResult(Fragment fragment) {
        fragment.startActivityForResult(GadgetActivity.Companion.getStartIntent(fragment.getActivity(),
                PhoneCodeChooserFragment.class.getName(), new Bundle()), REQUEST_CODE);
    }

    /**
     * The device's country as an ISO code: from the SIM, else the network, else the locale; may be
     * empty.
     */
    public static String getDeviceCountryIso(Context context) {
        TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getSimCountryIso();
        if (TextUtils.isEmpty(iso) && manager != null) {
            iso = manager.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ARG_PHONE_CODE, mCodes.get(position)));
            getActivity().finish();
        });
        showCountries();
        getSpiceManager().execute(new CountriesListRequest(), new RequestListener<Country.CountryList>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Country.CountryList countries) {
                if (isAdded()) {
                    showCountries();
                }
            }
        });
        return listView;
    }

    private void showCountries() {
        mAdapter.clear();
        mCodes.clear();
        for (Country country : getRealm().where(Country.class).sort("name", Sort.ASCENDING).findAll()) {
            if (!TextUtils.isEmpty(country.getPhoneCode())) {
                mCodes.add(country.getPhoneCode());
                mAdapter.add(country.getName() + " (" + country.getPhoneCode() + ")");
            }
        }
    }
}
