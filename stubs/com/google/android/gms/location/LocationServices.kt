// Stand-in for Google Play services' fused location provider, which needs Play services on a device: the
// members that the app calls, handed on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    // Every request goes to the GPS provider, the one of high accuracy.
    class Builder(priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        // LocationManager hands on every fix as it comes, so there is never a wait for an accurate one.
        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Unlike Play services, which returns a Task for this call, the stub returns nothing and
     * registers with LocationManager straight away.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.put(callback, listener)?.let { locationManager.removeUpdates(it) }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
