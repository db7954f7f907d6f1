/*
 * Moves the marker by setting its state position, then opens its info window at the new spot.
 */
package com.example.gpsboatspeed.ui

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

suspend fun moveMarkerToLatLng(markerState: MarkerState, latLng: LatLng) {
    markerState.position = latLng
    markerState.showInfoWindow()
}
