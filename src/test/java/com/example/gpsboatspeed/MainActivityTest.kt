/*
 * Exercises MainActivity end to end under Robolectric. Location permission is granted first (rule
 * order 0), so onCreate starts the service instead of asking. The stubbed GoogleMap, Marker and
 * Polyline render their state as text, so camera, marker and track are checked by matching
 * strings. Tests that check later service starts first call nextStartedService to drop the start
 * that onCreate made. Tests that need fixes run that recorded service with runStartedService.
 */
package com.example.gpsboatspeed

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.example.gpsboatspeed.ui.theme.DarkBlue
import com.example.gpsboatspeed.ui.theme.OffWhite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val permission = LocationPermission()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first because the screen is a scrolling Column and the node may be below the visible
     * area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clicks without scrolling, for nodes in the target dialog, which is not part of the scrolling
     * Column.
     */
    private fun clickInDialog(text: String) = compose.onNodeWithText(text).performClick()

    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the laid-out text, whose style colour is the one
        // the theme applied.
        compose.onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts[0].layoutInput.style.color
    }

    /**
     * Matches editable nodes whose text includes the label, which is how a labelled text field is
     * found.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun startsTheServiceAndShowsTheTargetDialog() {
        // With permission granted by the rule, onCreate started the service and showed the target
        // dialog.
        assertEquals(LocationService::class.java.name, nextStartedService().component!!.className)
        compose.onNodeWithText("Set Targets").assertExists()
        compose.onNodeWithText("Waiting for GPS...").assertExists()
    }

    @Test
    @Suppress("DEPRECATION") // Robolectric answers the Activity Result API through this method.
    fun asksForLocationPermissionWhenItIsMissing() {
        // Drops the start made by the rule's own activity, so the null check below sees only this
        // activity's starts.
        nextStartedService()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Fine location comes first because it is first in the list that MainActivity requests.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        assertNull(nextStartedService())
        // Granting everything lets the registered contract see fine location as true and start
        // tracking.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(LocationService::class.java.name, nextStartedService().component!!.className)
    }

    @Test
    fun appliedTargetsGoToTheServiceWhenRecordingStarts() {
        nextStartedService()
        field("Target Distance (km)").performTextInput("2")
        field("In Time (min)").performTextInput("12")
        clickInDialog("Apply")
        compose.onNodeWithText("Set Targets").assertDoesNotExist()
        click("Record")
        val intent = nextStartedService()
        assertEquals(true, intent.getBooleanExtra("isRecording", false))
        assertEquals(true, intent.getBooleanExtra("clearTrack", false))
        assertEquals(2.0, intent.getDoubleExtra("targetDist", -1.0), 0.0)
        assertEquals(12.0, intent.getDoubleExtra("targetTime", -1.0), 0.0)
        // No pace was entered, yet the extra reads 0.0 rather than the -1.0 default, so the key is
        // always sent.
        assertEquals(0.0, intent.getDoubleExtra("targetPace", -1.0), 0.0)
        click("Stop recording")
        assertEquals(false, nextStartedService().getBooleanExtra("isRecording", true))
    }

    @Test
    fun theTargetDialogClosesOnCancelAndOpensAgain() {
        clickInDialog("Cancel")
        compose.onNodeWithText("Set Targets").assertDoesNotExist()
        click("Targets")
        compose.onNodeWithText("Set Targets").assertExists()
    }

    @Test
    fun fixesFromTheServiceShowSpeedLocatorAndMapCamera() {
        runStartedService()
        clickInDialog("Cancel")
        // Three fixes fill the three-fix speed average: 5 m/s × 3.6 = 18.0 km/h.
        repeat(3) { feedFix(0.5, 1.0, speed = 5f) }
        compose.onNodeWithText("18.0").assertExists()
        compose.onNodeWithText("GPS accuracy: 5 m").assertExists()
        // GridLocatorUtilsTest checks the same point, 0.5, 1.0, against this ten-character
        // locator.
        compose.onNodeWithText("Locator: JJ00mm00aa").assertExists()
        compose.onNodeWithText("SATELLITE map at 0.5, 1.0, zoom 15.0").assertExists()
    }

    @Test
    fun aTypedLocatorMovesTheCameraAndMarkerAndABadOneNothing() {
        clickInDialog("Cancel")
        field("Go to locator").performScrollTo().performTextInput("ZZ99")
        // ZZ99 does not decode, so the camera stays at the stub's initial 0, 0, zoom 0 and no
        // marker is drawn.
        compose.onNodeWithText("SATELLITE map at 0.0, 0.0, zoom 0.0").assertExists()
        compose.onNodeWithText("Marker", substring = true).assertDoesNotExist()
        field("Go to locator").performTextReplacement("JO01")
        compose.onNodeWithText("SATELLITE map at 51.5, 1.0, zoom 12.0").assertExists()
        // JO01 decodes to its centre, 51.5, 1.0. The stub shows the title only once the marker's
        // info window has been shown.
        compose.onNodeWithText("Marker at 51.5, 1.0: JO01").assertExists()
    }

    @Test
    fun mapTypeTrackAndThemeControlsSwitch() {
        clickInDialog("Cancel")
        click("Map type")
        // The map starts as SATELLITE, as the other tests show, and one click moves it to the next
        // entry.
        compose.onNodeWithText("TERRAIN map at", substring = true).assertExists()
        click("Show track")
        // No fixes were fed, so the track has no points.
        compose.onNodeWithText("Track line of 0 points").assertExists()
        // The light theme draws text in DarkBlue, and the dark theme in OffWhite.
        assertEquals(DarkBlue, textColor("Max speed"))
        click("Dark theme")
        assertEquals(OffWhite, textColor("Max speed"))
        compose.onNodeWithText("Light theme").assertExists()
    }

    @Test
    fun stopTrackingSendsStopServiceToTheService() {
        nextStartedService()
        clickInDialog("Cancel")
        click("Stop tracking")
        assertEquals("STOP_SERVICE", nextStartedService().action)
    }
}
