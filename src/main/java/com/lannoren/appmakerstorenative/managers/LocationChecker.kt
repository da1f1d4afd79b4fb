/*
 * Gets the device location through the Google Play services fused location API and can also look
 * up its address through ReverseGeocodeService. Results and failures go to the one registered
 * callback. connect stores the update and address flags, then builds and connects a
 * GoogleApiClient. Both onConnected and onActivityResult lead to resolveConnection, which checks
 * permissions, reads the last known location, and then either starts periodic updates or
 * disconnects after one reading. The callback should be set before connect, because each result
 * goes only to the callback registered at that moment.
 */
package com.lannoren.appmakerstorenative.managers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.app.ActivityCompat

import com.lannoren.appmakerstorenative.utils.ReverseGeocodeService
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class LocationChecker(private val mContext: Activity): GoogleApiClient.ConnectionCallbacks, LocationListener, AnkoLogger {
    var currentLocation: Location? = null
        private set
    private var mLocationCheckerCallback: LocationCheckerCallback? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mWithUpdates = false
    private var mWithAddress = false

    /**
     * The location is stored even when null, but only a non-null one is logged and sent to the
     * callback. So a missing last-known location clears currentLocation without telling anyone.
     */
    private fun setCurrentLocation(location: Location?) {
        currentLocation = location
        if (location != null) {
            info("onLocationChanged: " + location.toString())
            mLocationCheckerCallback?.onLocationChanged(location)
        }
    }

    fun setCallback(locationCheckerCallback: LocationCheckerCallback) {
        mLocationCheckerCallback = locationCheckerCallback
    }

    fun connect(withUpdates: Boolean, withAddress: Boolean) {
        mWithAddress = withAddress
        mWithUpdates = withUpdates
        mGoogleApiClient = GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build()
        mGoogleApiClient?.connect()
    }

    /**
     * Only REQUEST_CODE causes a retry; any other request code is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == REQUEST_CODE) {
            resolveConnection()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        resolveConnection()
    }

    private fun resolveConnection() {
        // Stops only when both the fine and the coarse permission are missing; either one alone is
        // enough to go on.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission request returns at once, so the callback gets onError now rather than
            // after the user answers.
            ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            mLocationCheckerCallback?.onError()
            return
        }
        val location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        // In update mode the last known location, possibly null, is published first. Updates are
        // then requested every 60 s, with at most one every 10 s.
        if (mWithUpdates) {
            setCurrentLocation(location)
            val locationRequest = LocationRequest()
            locationRequest.interval = 60000
            locationRequest.fastestInterval = 10000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
        } else {
            if (location == null) {
                mLocationCheckerCallback?.onError()
            } else {
                setCurrentLocation(location)
            }
            // One-shot mode disconnects after a single reading, whether or not a location was
            // found.
            disconnect()
        }
        // This runs after either branch, so the address lookup uses whatever currentLocation holds
        // at this point.
        if (mWithAddress) {
            requestCurrentAddress()
        }
    }

    private fun requestCurrentAddress() {
        if (currentLocation != null) {
            // Handler() binds to the calling thread's looper, so the geocoding result is delivered
            // back on the thread that ran resolveConnection.
            val resultReceiver = AddressResultReceiver(Handler())
            val intent = Intent(mContext, ReverseGeocodeService::class.java)
            intent.putExtra(ReverseGeocodeService.RECEIVER, resultReceiver)
            intent.putExtra(ReverseGeocodeService.LOCATION_DATA_EXTRA, currentLocation)
            mContext.startService(intent)
        } else {
            mLocationCheckerCallback?.onError()
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        mLocationCheckerCallback?.onError()
    }

    override fun onLocationChanged(location: Location) {
        setCurrentLocation(location)
    }

    fun disconnect() {
        // Does nothing before connect or once the client is no longer connected. Updates are
        // removed even in one-shot mode, where none were requested.
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient!!.disconnect()
        }
    }

    private inner class AddressResultReceiver internal constructor(handler: Handler) : ResultReceiver(handler) {

        /**
         * Any result code other than SUCCESS_RESULT becomes onError. On success, the parcelable
         * address can still be null and is passed on unchanged.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            if (resultCode == ReverseGeocodeService.SUCCESS_RESULT) {
                val address = resultData.getParcelable<Address>(ReverseGeocodeService.RESULT_DATA_KEY)
                mLocationCheckerCallback?.onAddressReceived(address)
            } else {
                mLocationCheckerCallback?.onError()
            }
        }
    }

    /**
     * onError covers several cases: missing permissions, no last location in one-shot mode, a
     * suspended connection, no location to geocode, and a failed geocoding result.
     */
    interface LocationCheckerCallback {
        fun onError()
        fun onLocationChanged(location: Location)
        fun onAddressReceived(address: Address?)
    }

    companion object {
        val REQUEST_CODE = 16

        fun getAddressAsString(address: Address?): String? {
            return address?.let {
                (0..it.maxAddressLineIndex).joinToString(transform = it::getAddressLine)
            }
        }
    }
}
