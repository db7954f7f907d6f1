/*
 * Centres the map camera on a platform Location's latitude and longitude with an animated move at
 * zoom 15, closer than the zoom 12 used for plain coordinates.
 */
package com.example.gpsboatspeed.ui

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun moveCameraToLocation(
    cameraPositionState: CameraPositionState,
    location: Location
) {
    val update = CameraUpdateFactory.newLatLngZoom(
        LatLng(location.latitude, location.longitude),
        15f // ズームレベル
    )
    cameraPositionState.animate(update)
}
