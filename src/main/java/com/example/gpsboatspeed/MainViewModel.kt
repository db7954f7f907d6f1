/*
 * Holds the screen state for speed, recording and startup targets. Each fix from the service goes
 * through updateLocation, which mirrors the service's recording flag, distance and start time and
 * derives a smoothed speed and a maximum. toggleRecording flips the local flag and passes the
 * service the recording state and whether to clear the track. setTargets and updateEnteredLocator
 * store input from the startup dialog.
 */
package com.example.gpsboatspeed

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.example.gpsboatspeed.utils.GridLocatorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MapType

class MainViewModel : ViewModel() {

    var speed by mutableDoubleStateOf(0.0)
    var maxSpeed by mutableDoubleStateOf(0.0)
    var isTracking by mutableStateOf(false)
    var locationPermissionGranted by mutableStateOf(false)
    var lastLocation by mutableStateOf<Location?>(null)
    var gpsAccuracy by mutableFloatStateOf(0.0f)
    var isRecording by mutableStateOf(false)
    var showTrack by mutableStateOf(false)
    var mapType by mutableStateOf(MapType.SATELLITE)
    var isDarkTheme by mutableStateOf(false)

    var totalDistance by mutableDoubleStateOf(0.0)
    var startTime by mutableLongStateOf(0L)
    /**
     * Counts full-window averages since the last reset, and is used to hold back maxSpeed.
     */
    var initialFixCount = 0

    // Startup Dialog State
    var showStartupDialog by mutableStateOf(true)
    var targetDistanceKm by mutableDoubleStateOf(0.0)
    var targetTimeMin by mutableDoubleStateOf(0.0)
    var targetPaceMinKm by mutableDoubleStateOf(0.0)
    var userEnteredLocator by mutableStateOf("")
    var locatorLatLng by mutableStateOf<LatLng?>(null)

    private val speedReadings = mutableListOf<Double>()
    private val movingAverageWindow = 3
    private val warmupThreshold = 5

    fun updateLocation(location: Location, totalDist: Double, start: Long, isRec: Boolean) {
        gpsAccuracy = location.accuracy
        lastLocation = location
        isTracking = true
        
        // Sync with the service's calculated values for continuity
        isRecording = isRec
        totalDistance = totalDist
        startTime = start

        // Only fixes under 10 m update the speed, which is stricter than the service's 20 m track
        // filter. Worse fixes reset the smoothing.
        if (location.accuracy < 10) {
            // A good fix without a speed value neither updates nor resets the readings.
            if (location.hasSpeed()) {
                // Convert m/s to km/h
                val currentSpeedKmh = location.speed * 3.6
                
                // 1. Smoothing (Moving Average)
                speedReadings.add(currentSpeedKmh)
                if (speedReadings.size > movingAverageWindow) {
                    speedReadings.removeAt(0)
                }

                // 2. Warm-up Mode
                if (speedReadings.size == movingAverageWindow) {
                    speed = speedReadings.average()
                    initialFixCount++
                    
                    // 3. Max Speed Safeguard (Preventing initial spikes from affecting Max)
                    if (initialFixCount > warmupThreshold) {
                        if (speed > maxSpeed) {
                            maxSpeed = speed
                        }
                    }
                }
            }
        } else {
            // Reset filtering if signal is lost or poor
            speedReadings.clear()
            speed = 0.0
            initialFixCount = 0
        }
    }

    fun toggleRecording(onServiceAction: (Boolean, Boolean) -> Unit) {
        isRecording = !isRecording
        if (isRecording) {
            maxSpeed = 0.0
            initialFixCount = 0
            totalDistance = 0.0
            startTime = System.currentTimeMillis()
            // Local values are reset here because the service's own values only arrive with the
            // next broadcast.
            onServiceAction(true, true)
        } else {
            // Stop the service recording without clearing the track
            onServiceAction(false, false)
        }
    }

    fun setTargets(dist: Double, time: Double, pace: Double) {
        targetDistanceKm = dist
        targetTimeMin = time
        targetPaceMinKm = pace
        showStartupDialog = false
    }

    fun updateEnteredLocator(locator: String) {
        userEnteredLocator = locator
        // The locator is decoded once it has at least two characters, and shorter input clears the
        // point.
        locatorLatLng = if (locator.length >= 2) GridLocatorUtils.decodeMaidenhead(locator) else null
    }
}
