/*
 * Runs as a single Robolectric test that lasts until the fixes file is used up. Both system
 * properties are read inside run, and File throws when fixes is not set. The service is created
 * before the dialog is answered, so the intent that Record queues can be handed straight to it.
 */
package com.example.gpsboatspeed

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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    @get:Rule(order = 0)
    val permission = LocationPermission()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val service = runStartedService()

        System.getProperty("pace")?.let {
            // Index 1 among the selectable nodes picks the dialog's second choice, and the pace
            // field is then found by its label.
            compose.onAllNodes(isSelectable())[1].performClick()
            compose.onNode(hasSetTextAction() and hasText("Target Pace (min/km)")).performTextInput(it)
        }
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("Record").performScrollTo().performClick()
        // Record only queued a start intent. Handing it to the running service with start id 2
        // makes it start recording with the applied targets.
        service.get().onStartCommand(nextStartedService(), 0, 2)

        var heard = 0
        File(System.getProperty("fixes")).readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            val (lat, lon, speed, accuracy) = line.split(",").map { it.trim().toDouble() }
            feedFix(lat, lon, speed.toFloat(), accuracy.toFloat())
            // Collects every node that has text, in tree order, so one printed line shows the
            // whole screen.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            println("fix ${i + 1}: " + texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "))
            // Skips the phrases already printed, so each fix lists only new speech.
            spoken().drop(heard).forEach { println("  spoken: $it") }
            heard = spoken().size
        }
    }
}
