package com.lannoren.appmakerstorenative.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location given in the intent into its address with the Geocoder, off the main thread,
 * and answers through the intent's ResultReceiver: code 0 with the Address under the result key,
 * or code 1 when no address is found.
 */
public class ReverseGeocodeService extends IntentService {

    /**
     * Prefix for the extra keys, so they cannot collide with other keys in the same intent.
     */
    private static final String PACKAGE_NAME = "com.lannoren.appmakerstorenative.utils";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    private Geocoder geocoder;

    public ReverseGeocodeService() {
        super("ReverseGeocodeService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance in the device's locale of that moment, so addresses
        // come in that language.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put the receiver and the location under these two keys.
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        Bundle result = new Bundle();
        int resultCode = FAILURE_RESULT;
        try {
            // At most one address is asked for. The lookup may block on the network, which the
            // IntentService worker thread allows.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                result.putParcelable(RESULT_DATA_KEY, addresses.get(0));
                resultCode = SUCCESS_RESULT;
            }
        } catch (IOException | IllegalArgumentException e) {
            // No geocoding service or an invalid position: no address.
        }
        // On failure the bundle goes out empty, with FAILURE_RESULT as the code.
        receiver.send(resultCode, result);
    }
}
