// Stand-in for the Google Maps SDK's model classes, which need Play services on a device.
package com.google.android.gms.maps.model

/**
 * Unlike the SDK's LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
