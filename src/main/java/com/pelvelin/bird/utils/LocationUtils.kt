/*
 * Keeps one process-wide copy of the device's most recent coarse location. addLocationListener
 * seeds it from the best enabled low-power provider's last fix and then registers a listener that
 * overwrites it on each update. The location getter reads that cached value and is null until a
 * fix arrives. removeLocationListener stops the updates, and addLocationListener calls it itself
 * before re-registering.
 */
package com.pelvelin.bird.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import com.pelvelin.bird.App

class LocationUtils private constructor(){
    private var mLocation: Location? = null
    val location: Location? get() = mLocation
    private var mCriteria: Criteria? = null

    companion object {
        /**
         * The lazy delegate creates the single instance on first access, and by default that
         * creation is synchronized.
         */
        val INSTANCE by lazy {
            LocationUtils()
        }
    }

    init {
        // Asks for a coarse, low-power provider with no speed, bearing, altitude or cost, so
        // getBestProvider below can settle for network-based providers.
        mCriteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_COARSE
            isSpeedRequired = false
            isCostAllowed = false
            isBearingRequired = false
            isAltitudeRequired = false
            powerRequirement = Criteria.POWER_LOW
        }
    }

    private val mLocationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            // Each update replaces the cached location; a null update clears it.
            mLocation = location
            if (mLocation != null) Log.i("LocationChanged",  "la:${mLocation!!.latitude}-lo:${mLocation!!.longitude}")
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    @SuppressLint("MissingPermission")
    fun addLocationListener() {
        val locationManager = App.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // No provider is enabled when location services are switched off
        val provider = locationManager.getBestProvider(mCriteria!!, true) ?: return
        // May be null when the provider has no previous fix, and in that case location stays null
        // until the first update.
        mLocation = locationManager.getLastKnownLocation(provider)
        // Removing the listener first means repeated calls leave it registered once, with the
        // newly chosen provider.
        removeLocationListener()
        // Updates are requested at most about every 60000 ms (one minute) and after at least 100
        // metres of movement.
        locationManager.requestLocationUpdates(provider, 60000, 100f, mLocationListener)
    }

    fun removeLocationListener() {
        val locationManager = App.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(mLocationListener)
    }
}
