/*
 * Animates the map camera to centre on the given coordinate at zoom level 12, suspending while the
 * animation runs.
 */
package com.example.gpsboatspeed.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun moveCameraToLatLng(cameraPositionState: CameraPositionState, latLng: LatLng) {
    val update = CameraUpdateFactory.newLatLngZoom(latLng, 12f) // ズームレベル
    cameraPositionState.animate(update)
}
