/*
 * Drives LocationService directly under Robolectric. Each test starts with the service created and
 * started but not recording. It then sends start intents through command and GPS fixes through
 * feedFix. It checks the foreground notification text, the spoken phrases, and the shared track
 * and distance. command calls onStartCommand on the running instance and idles the main looper, so
 * posted work finishes before the asserts.
 */
package com.example.gpsboatspeed

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

// The service's own classes are instrumented so that its System.currentTimeMillis follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.gpsboatspeed"])
class LocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ServiceController<LocationService>

    @get:Rule
    val permission = LocationPermission()

    /**
     * The default intent carries no extras.
     */
    private fun command(intent: Intent = Intent(app, LocationService::class.java)) {
        service.get().onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sets clearTrack to true, so each call starts a fresh track, as the app's Record button does.
     * Distance and time targets are 0.0.
     */
    private fun startRecording(targetPace: Double = 0.0) = command(
        Intent(app, LocationService::class.java).putExtra("isRecording", true).putExtra("clearTrack", true)
            .putExtra("targetDist", 0.0).putExtra("targetTime", 0.0).putExtra("targetPace", targetPace)
    )

    /**
     * Reads EXTRA_TEXT of the notification last passed to startForeground.
     */
    private fun notificationText() =
        shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    @Before
    fun startService() {
        service = runStartedService(Intent(app, LocationService::class.java))
    }

    @Test
    fun tracksInTheForegroundAndKeepsTheTrackWhileRecording() {
        assertEquals("GPS Tracking active...", notificationText())
        startRecording()
        feedFix(0.0, 0.0)
        feedFix(0.0, 0.001)
        feedFix(0.0, 0.001, accuracy = 30f) // a poor fix is left out of the track
        assertEquals(listOf("Recording started"), spoken())
        assertEquals("Recording activity...", notificationText())
        assertEquals(2, LocationService.trackPoints.size)
        // 0.001 degree of longitude on the equator is about 111.3 m. Only the first two fixes are
        // in the track, so the poor third fix adds no distance.
        assertEquals(111.3, LocationService.totalDistance, 0.5)

        // Stops recording without clearing. A later fix must then neither grow the track nor keep
        // the recording notification.
        command(Intent(app, LocationService::class.java).putExtra("isRecording", false).putExtra("clearTrack", false))
        feedFix(0.0, 0.002)
        assertEquals(2, LocationService.trackPoints.size)
        assertEquals("GPS Tracking active...", notificationText())
    }

    @Test
    fun announcesEachKilometer() {
        startRecording()
        for (i in 0..4) feedFix(0.005 * i, 0.0) // 556 m a step
        // Five fixes span 4 × 556 ≈ 2224 m, so exactly two kilometre marks are crossed.
        assertEquals(listOf("Recording started", "1 kilometer completed", "2 kilometers completed"), spoken())
    }

    @Test
    fun saysOnceAMinuteWhetherThePaceIsWithinTheTarget() {
        startRecording(targetPace = 12.0)
        feedFix(0.0, 0.0)
        // feedFix adds a second each time, so the second fix comes 1 + 29 + 1 = 31 s after
        // recording starts and the third at 61 s. Only the third is past the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        feedFix(0.0, 0.0009) // 100 m in a minute is 10 min/km, but the minute is not up
        assertEquals(listOf("Recording started"), spoken())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        feedFix(0.0, 0.0009)
        assertEquals("Within target pace.", spoken().last())
        assertEquals("Within target pace.", notificationText())

        // The same roughly 100 m in about a minute is 10 min/km, slower than the new 5 min/km
        // target.
        startRecording(targetPace = 5.0)
        feedFix(0.0, 0.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        feedFix(0.0, 0.0009)
        assertEquals("Behind your target pace.", spoken().last())
        assertEquals("Behind your target pace.", notificationText())
    }

    @Test
    fun stopServiceSaysActivityStoppedAndStops() {
        command(Intent(app, LocationService::class.java).setAction("STOP_SERVICE"))
        assertEquals(listOf("Activity stopped"), spoken())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        service.destroy()
        // Counts broadcasts after destroy. A fix fed now must add none, which shows the location
        // updates were removed.
        val broadcasts = shadowOf(app).broadcastIntents.size
        feedFix(0.0, 0.001)
        assertEquals(broadcasts, shadowOf(app).broadcastIntents.size)
    }
}
