/*
 * Tests MainViewModel's speed smoothing, warm-up, accuracy filter, recording toggle and locator
 * decoding. Each test feeds bare Location objects through updateLocation with zero distance and
 * start time and with recording off.
 */
package com.example.gpsboatspeed

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val viewModel = MainViewModel()

    /**
     * Accuracy defaults to 5 m, a fix good enough to count.
     */
    private fun update(speedMps: Float, accuracy: Float = 5f) = viewModel.updateLocation(
        Location("gps").apply { speed = speedMps; this.accuracy = accuracy }, 0.0, 0L, false
    )

    @Test
    fun speedIsTheAverageOfTheLastThreeFixes() {
        update(1f)
        update(2f)
        assertEquals(0.0, viewModel.speed, 0.0)
        update(3f)
        // With fewer than three fixes the speed stays 0. Then (1 + 2 + 3) / 3 = 2 m/s × 3.6 = 7.2
        // km/h, and (2 + 3 + 4) / 3 = 3 m/s, which is 10.8 km/h.
        assertEquals(7.2, viewModel.speed, 1e-6)
        update(4f)
        assertEquals(10.8, viewModel.speed, 1e-6)
    }

    @Test
    fun maxSpeedCountsOnlyAfterTheWarmUp() {
        repeat(7) { update(5f) }
        // Seven fixes leave the maximum at 0. The eighth, 5 m/s = 18 km/h, is the first to count.
        assertEquals(0.0, viewModel.maxSpeed, 0.0)
        update(5f)
        assertEquals(18.0, viewModel.maxSpeed, 1e-6)
    }

    @Test
    fun aPoorFixResetsTheSpeedAndItsReadings() {
        repeat(3) { update(5f) }
        // The 15 m fix resets the speed, and the two good fixes after it are not yet three, so the
        // speed stays 0.
        update(5f, accuracy = 15f)
        assertEquals(0.0, viewModel.speed, 0.0)
        assertEquals(15f, viewModel.gpsAccuracy)
        update(5f)
        update(5f)
        assertEquals(0.0, viewModel.speed, 0.0)
    }

    @Test
    fun toggleRecordingStartsWithAClearTrackAndStopsKeepingIt() {
        val calls = mutableListOf<Pair<Boolean, Boolean>>()
        viewModel.maxSpeed = 20.0
        viewModel.toggleRecording { isRecording, clearTrack -> calls.add(isRecording to clearTrack) }
        // Starting to record clears the maximum speed.
        assertEquals(0.0, viewModel.maxSpeed, 0.0)
        viewModel.toggleRecording { isRecording, clearTrack -> calls.add(isRecording to clearTrack) }
        assertEquals(listOf(true to true, false to false), calls)
    }

    @Test
    fun anEnteredLocatorIsDecodedAndABadOneGivesNoPoint() {
        viewModel.updateEnteredLocator("JO01")
        assertNotNull(viewModel.locatorLatLng)
        viewModel.updateEnteredLocator("ZZ99")
        assertNull(viewModel.locatorLatLng)
        viewModel.updateEnteredLocator("J")
        assertNull(viewModel.locatorLatLng)
    }
}
