/*
 * Checks GridLocatorUtils both ways: ten-character encoding of a point, decoding of 2- to
 * 10-character locators to the centre of their cell, and null for bad input.
 */
package com.example.gpsboatspeed.utils

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GridLocatorUtilsTest {
    private fun assertAt(lat: Double, lon: Double, point: LatLng?) {
        assertEquals(lat, point!!.latitude, 1e-9)
        assertEquals(lon, point.longitude, 1e-9)
    }

    @Test
    fun encodesTenCharacters() {
        assertEquals("JJ00mm00aa", GridLocatorUtils.getMaidenheadLocator(0.5, 1.0))
        assertEquals("QF56od54ui", GridLocatorUtils.getMaidenheadLocator(-33.8568, 151.2153))
    }

    @Test
    fun decodesTheCentreOfEachLength() {
        assertAt(5.0, 10.0, GridLocatorUtils.decodeMaidenhead("JJ"))
        // A trailing odd character is ignored, so JJ0 decodes like JJ.
        assertAt(5.0, 10.0, GridLocatorUtils.decodeMaidenhead("JJ0"))
        // Lower case is accepted in the field letters.
        assertAt(51.5, 1.0, GridLocatorUtils.decodeMaidenhead("jo01"))
        assertAt(51.0 + 1.5 / 24, 2.0 / 24 * 0.5, GridLocatorUtils.decodeMaidenhead("JO01ab"))
        assertAt(51.0 + 1.0 / 24 + 3.5 / 240, 2.0 / 240 * 2.5, GridLocatorUtils.decodeMaidenhead("JO01ab23"))
        // Each pair splits the previous cell further: 1/24° by 2/24°, then 1/240° by 2/240°, then
        // 1/5760° by 2/5760°. The centre adds half of the smallest cell to latitude and longitude.
        assertAt(51.0 + 1.0 / 24 + 3.0 / 240 + 3.5 / 5760, 2.0 / 240 * 2 + 2.0 / 5760 * 2.5, GridLocatorUtils.decodeMaidenhead("JO01ab23cd"))
    }

    @Test
    fun rejectsCharactersOutOfRange() {
        for (bad in listOf("J", "SA", "JJA0", "JJ00yy", "JJ00aaA0", "JJ00aa00za")) {
            assertNull(bad, GridLocatorUtils.decodeMaidenhead(bad))
        }
    }
}
