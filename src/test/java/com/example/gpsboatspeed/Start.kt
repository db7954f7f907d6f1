package com.example.gpsboatspeed

import android.Manifest
import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start launcher, not part of the test run: `mvn test -Dtest=Start -Dfixes=FILE [-Dpace=MIN_PER_KM]`.
 * It does the host's part: starts MainActivity with location permission granted, runs the LocationService that
 * the activity starts, answers its TextToSpeech, and feeds the GPS fixes of FILE (one "latitude,longitude,speed
 * m/s,accuracy m" a line), a second apart. As the user, it applies the target pace, if given, and taps Record.
 * After each fix it prints what the screen shows and what was spoken.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.gpsboatspeed"])
class Start {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val permission = object : ExternalResource() {
        override fun before() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create()
        service.get().onInit(TextToSpeech.SUCCESS)
        val runStartedServices = { generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) } }
        runStartedServices()

        System.getProperty("pace")?.let {
            compose.onAllNodes(isSelectable())[1].performClick()
            compose.onNode(hasSetTextAction() and hasText("Target Pace (min/km)")).performTextInput(it)
        }
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("Record").performScrollTo().performClick()
        runStartedServices()

        var heard = 0
        File(System.getProperty("fixes")).readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            val (lat, lon, speed, accuracy) = line.split(",").map { it.trim().toDouble() }
            feedFix(lat, lon, speed.toFloat(), accuracy.toFloat())
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            println("fix ${i + 1}: " + texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "))
            spoken().drop(heard).forEach { println("  spoken: $it") }
            heard = spoken().size
        }
    }
}
