/*
 * Runs the app's only screen. It listens for "LocationUpdate" broadcasts from LocationService and
 * starts that service in the foreground once location permission is granted, asking for permission
 * first if needed. It then draws speed, recording figures, the locator and the map from
 * MainViewModel. Each broadcast goes through locationReceiver into viewModel.updateLocation, and
 * the screen reads its values back from viewModel. User actions go the other way, as startService
 * intents that carry recording flags, targets or the STOP_SERVICE action. The receiver is
 * registered first thing in onCreate and unregistered in onDestroy, so it is tied to the
 * activity's lifetime.
 */
package com.example.gpsboatspeed

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.example.gpsboatspeed.ui.components.Speedometer
import com.example.gpsboatspeed.ui.components.TargetDialog
import com.example.gpsboatspeed.ui.moveCameraToLatLng
import com.example.gpsboatspeed.ui.moveCameraToLocation
import com.example.gpsboatspeed.ui.moveMarkerToLatLng
import com.example.gpsboatspeed.ui.theme.GPSBoatSpeedTheme
import com.example.gpsboatspeed.utils.GridLocatorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Obtained lazily through viewModels(), so the same MainViewModel outlives configuration
     * changes while the activity and its receiver are recreated.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Turns each broadcast into one view-model update. An intent without a "location" extra is
     * dropped whole. Missing totals fall back to 0.0, 0L and false.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // IntentCompat reads the Parcelable with a class check on every API level, instead of
            // the deprecated untyped getParcelableExtra.
            val location = IntentCompat.getParcelableExtra(intent, "location", Location::class.java) ?: return
            viewModel.updateLocation(
                location,
                intent.getDoubleExtra("totalDistance", 0.0),
                intent.getLongExtra("startTime", 0L),
                intent.getBooleanExtra("isRecording", false)
            )
        }
    }

    /**
     * Either location grant is enough, so a user who allows only approximate location still gets
     * tracking. The notification result is not checked, and if both location permissions are
     * refused nothing starts.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true || it[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            startTracking()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the service is started, so its first broadcasts already have a
        // receiver. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("LocationUpdate"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // Only fine location counts as already granted. With coarse alone, the request is launched
        // again and its callback starts tracking.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracking()
        } else {
            val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // The service's notification needs its own permission from Android 13 on.
            val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
            permissionRequest.launch((permissions + notifications).toTypedArray())
        }

        setContent {
            // The theme follows viewModel.isDarkTheme, not the system setting, and switches when
            // the Dark theme button flips it.
            GPSBoatSpeedTheme(darkTheme = viewModel.isDarkTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MainScreen()
                }
            }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(locationReceiver)
        super.onDestroy()
    }

    private fun startTracking() {
        // ContextCompat uses startForegroundService from Android 8 on, which requires the service
        // to call startForeground shortly after it starts.
        viewModel.locationPermissionGranted = true
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
    }

    /**
     * Passed to toggleRecording as its callback. The current targets ride along on every call, so
     * the service gets whatever the target dialog last applied at the moment Record is pressed.
     */
    private fun sendRecording(isRecording: Boolean, clearTrack: Boolean) {
        startService(
            Intent(this, LocationService::class.java)
                .putExtra("isRecording", isRecording)
                .putExtra("clearTrack", clearTrack)
                .putExtra("targetDist", viewModel.targetDistanceKm)
                .putExtra("targetTime", viewModel.targetTimeMin)
                .putExtra("targetPace", viewModel.targetPaceMinKm)
        )
    }

    @Composable
    private fun MainScreen() {
        // Kept across recompositions by remember, so the camera and marker positions set by the
        // effects below are not reset on each redraw.
        val cameraPositionState = rememberCameraPositionState()
        val markerState = remember { MarkerState() }
        val location = viewModel.lastLocation
        val locatorLatLng = viewModel.locatorLatLng

        // The camera follows the device until a locator is entered.
        LaunchedEffect(location, locatorLatLng) {
            // Keying on locatorLatLng as well means that clearing or invalidating the locator
            // sends the camera straight back to the last fix, without waiting for a new one.
            if (location != null && locatorLatLng == null) moveCameraToLocation(cameraPositionState, location)
        }
        // Only this effect moves the marker. The Marker is drawn only while locatorLatLng is
        // non-null, so a bad entry hides it but markerState keeps its last position.
        LaunchedEffect(locatorLatLng) {
            if (locatorLatLng != null) {
                moveCameraToLatLng(cameraPositionState, locatorLatLng)
                moveMarkerToLatLng(markerState, locatorLatLng)
            }
        }

        if (viewModel.showStartupDialog) {
            TargetDialog(onDismiss = { viewModel.showStartupDialog = false }, onSetTargets = viewModel::setTargets)
        }

        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row {
                TextButton(onClick = { viewModel.showStartupDialog = true }) { Text("Targets") }
                TextButton(onClick = { viewModel.isDarkTheme = !viewModel.isDarkTheme }) {
                    Text(if (viewModel.isDarkTheme) "Light theme" else "Dark theme")
                }
                // The stop request is an ordinary start intent whose action the service checks.
                // The activity and its receiver stay alive afterwards.
                TextButton(onClick = { startService(Intent(this@MainActivity, LocationService::class.java).setAction("STOP_SERVICE")) }) {
                    Text("Stop tracking")
                }
            }
            Speedometer(modifier = Modifier.size(200.dp), speed = viewModel.speed)
            // Locale.US keeps the decimal point whatever the device locale, so 18 km/h always
            // reads "18.0", never "18,0".
            Text(String.format(Locale.US, "Max speed: %.1f km/h", viewModel.maxSpeed))
            if (viewModel.isTracking) {
                Text(String.format(Locale.US, "GPS accuracy: %.0f m", viewModel.gpsAccuracy))
            } else {
                Text("Waiting for GPS...")
            }
            if (viewModel.isRecording) {
                // No timer redraws this; it is refreshed only when MainScreen recomposes. A
                // startTime 90 500 ms ago gives 90 s, shown as 1:30.
                val elapsedSec = (System.currentTimeMillis() - viewModel.startTime) / 1000
                // totalDistance is in metres: 1234 m shows as 1.23 km.
                Text(String.format(Locale.US, "Distance: %.2f km", viewModel.totalDistance / 1000))
                Text(String.format(Locale.US, "Time: %d:%02d", elapsedSec / 60, elapsedSec % 60))
            }
            Button(onClick = { viewModel.toggleRecording(::sendRecording) }) {
                Text(if (viewModel.isRecording) "Stop recording" else "Record")
            }
            if (location != null) {
                // Recomputed from the latest fix on every recomposition, so it tracks the device,
                // not the typed locator.
                Text("Locator: " + GridLocatorUtils.getMaidenheadLocator(location.latitude, location.longitude))
            }
            // Every keystroke goes to updateEnteredLocator, which also sets or clears
            // locatorLatLng and so drives the camera and marker effects.
            OutlinedTextField(
                value = viewModel.userEnteredLocator,
                onValueChange = viewModel::updateEnteredLocator,
                label = { Text("Go to locator") }
            )
            Row {
                // Steps through the MapType entries in declaration order and wraps with the
                // modulo. With five entries, ordinal 4 gives (4 + 1) % 5 = 0.
                TextButton(onClick = { viewModel.mapType = MapType.entries[(viewModel.mapType.ordinal + 1) % MapType.entries.size] }) {
                    Text("Map type")
                }
                TextButton(onClick = { viewModel.showTrack = !viewModel.showTrack }) {
                    Text(if (viewModel.showTrack) "Hide track" else "Show track")
                }
            }
            GoogleMap(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(mapType = viewModel.mapType)
            ) {
                if (viewModel.showTrack) {
                    // Reads the service's shared trackPoints directly, not through the broadcast.
                    // The line is rebuilt from the full list only when MainScreen recomposes.
                    Polyline(points = LocationService.trackPoints.map { LatLng(it.latitude, it.longitude) })
                }
                if (locatorLatLng != null) {
                    // The title is the raw text the user typed, not the decoded coordinates.
                    Marker(state = markerState, title = viewModel.userEnteredLocator)
                }
            }
        }
    }
}
