// Stand-in for the Maps Compose library, whose map needs Play services on a device and draws no map here: the
// map is a plain box that keeps its camera, map type, marker and line and shows them as text.
package com.google.maps.android.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

enum class MapType { NONE, NORMAL, SATELLITE, TERRAIN, HYBRID }

data class MapProperties(val mapType: MapType = MapType.NORMAL)

class CameraPositionState {
    var position by mutableStateOf(CameraPosition(LatLng(0.0, 0.0), 0f))

    /**
     * Jumps straight to the new position. The real state moves the camera over an animation before
     * the call returns.
     */
    suspend fun animate(update: CameraUpdate) {
        position = update.position
    }
}

@Composable
fun rememberCameraPositionState() = remember { CameraPositionState() }

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position by mutableStateOf(position)
    var isInfoWindowShown by mutableStateOf(false)
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }
}

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    content: @Composable () -> Unit = {}
) {
    Column(modifier) {
        val camera = cameraPositionState.position
        Text("${properties.mapType} map at ${camera.target.latitude}, ${camera.target.longitude}, zoom ${camera.zoom}")
        content()
    }
}

@Composable
fun Marker(state: MarkerState, title: String? = null) {
    Text("Marker at ${state.position.latitude}, ${state.position.longitude}" + if (state.isInfoWindowShown) ": $title" else "")
}

@Composable
fun Polyline(points: List<LatLng>) {
    Text("Track line of ${points.size} points")
}
