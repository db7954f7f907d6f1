/*
 * Test helpers that play the device's part. They grant location permission, turn the service
 * intent that Robolectric recorded into a running LocationService, push GPS fixes through
 * LocationManager and read back what TextToSpeech said. A test calls runStartedService once, then
 * feedFix as often as needed, then spoken() to check speech. Fixes reach the service only after
 * runStartedService has created it.
 */
package com.example.gpsboatspeed

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

// The host's part, which a device does for the app: tests and the start launcher share it.

class LocationPermission : ExternalResource() {
    /**
     * Grants fine location before each test, and ahead of the activity rule when ordered first,
     * because MainActivity checks that permission in onCreate.
     */
    override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
}

/** Runs the LocationService that the app started (Robolectric only records it), with its TextToSpeech ready. */
fun runStartedService(intent: Intent = nextStartedService()): ServiceController<LocationService> {
    // startCommand passes flags 0 and start id 1, and onInit is called directly with SUCCESS so
    // the service treats its speech engine as ready.
    val service = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    service.get().onInit(TextToSpeech.SUCCESS)
    return service
}

/**
 * Pops the oldest start intent Robolectric recorded and gives null once none is left, so each call
 * consumes one.
 */
fun nextStartedService() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService

/** A second on, sends one GPS fix through LocationManager's GPS provider, as the device would, and runs what it posts. */
fun feedFix(lat: Double, lon: Double, speed: Float = 0f, accuracy: Float = 5f) {
    // Advances the clock a second before each fix, so consecutive fixes are a second apart and any
    // work delayed within that second runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val app = ApplicationProvider.getApplicationContext<Application>()
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.speed = speed
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    // Runs the listener callback and whatever it posted, such as broadcasts, before feedFix
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Reads the most recently created TextToSpeech, which is the service's as long as nothing else has
 * created one since.
 */
fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
