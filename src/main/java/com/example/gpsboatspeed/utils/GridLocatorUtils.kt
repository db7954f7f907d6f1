/*
 * Converts between latitude/longitude and Maidenhead grid locators. Encoding nests cells: fields
 * of 20°×10°, then squares of 2°×1°, then 24 subsquares per square, 10 extended squares per
 * subsquare and 24 extended subsquares, giving one letter or digit per axis at each level.
 * Decoding walks the same levels and checks each character pair. It then returns the center of the
 * smallest cell the code names.
 */
package com.example.gpsboatspeed.utils

import com.google.android.gms.maps.model.LatLng
import java.util.Locale

object GridLocatorUtils {

    /**
     * Konwertuje współrzędne geograficzne na 10-znakowy kod Maidenhead.
     */
    fun getMaidenheadLocator(lat: Double, lon: Double): String {
        // The shift makes both values non-negative, so toInt truncation acts as floor and % as
        // remainder; e.g. lat 52.23, lon 21.01 become 142.23 and 201.01, giving field indexes 14
        // and 10 ("KO").
        var longitude = lon + 180
        var latitude = lat + 90

        // Definiowanie pól (2 znaki)
        val lonField = (longitude / 20).toInt()
        val latField = (latitude / 10).toInt()
        longitude %= 20
        latitude %= 10

        // Definiowanie kwadratów (2 znaki)
        val lonSquare = (longitude / 2).toInt()
        val latSquare = (latitude / 1).toInt()
        longitude %= 2
        latitude %= 1

        // Definiowanie pod-kwadratów (2 znaki)
        val lonSub = (longitude * 12).toInt()
        val latSub = (latitude * 24).toInt()
        longitude = (longitude * 12) % 1
        latitude = (latitude * 24) % 1

        // Definiowanie rozszerzonych kwadratów (2 cyfry)
        val lonExt = (longitude * 10).toInt()
        val latExt = (latitude * 10).toInt()
        longitude = (longitude * 10) % 1
        latitude = (latitude * 10) % 1

        // Definiowanie rozszerzonych pod-kwadratów (2 litery)
        val lonExtSub = (longitude * 24).toInt()
        val latExtSub = (latitude * 24).toInt()

        // Field letters are offset from 'A' and subsquare letters from 'a', while square and
        // extended digits are interpolated as Ints, giving a 10-character code.
        return "${('A' + lonField)}${('A' + latField)}$lonSquare$latSquare${('a' + lonSub)}${('a' + latSub)}$lonExt$latExt${('a' + lonExtSub)}${('a' + latExtSub)}"
    }

    /**
     * Konwertuje kod Maidenhead z powrotem na współrzędne środka kwadratu.
     * Obsługuje kody o długości 2, 4, 6, 8 i 10 znaków.
     */
    fun decodeMaidenhead(locator: String): LatLng? {
        // Uppercasing makes field letters case-insensitive, and the subsquare letters are
        // lowercased again before 'a' is subtracted.
        val loc = locator.trim().uppercase(Locale.ROOT)
        // Any length of at least 2 is accepted; only complete leading pairs are read, so a
        // 5-character code decodes like 4, and characters after the tenth are ignored.
        if (loc.length < 2) return null

        var lon = -180.0
        var lat = -90.0

        // Pole (A-R)
        val lonF = loc[0] - 'A'
        val latF = loc[1] - 'A'
        // Any out-of-range pair in the part being read returns null, never a partial position.
        if (lonF !in 0..17 || latF !in 0..17) return null
        lon += lonF * 20
        lat += latF * 10

        if (loc.length >= 4) {
            // Kwadrat (0-9)
            val lonS = loc[2] - '0'
            val latS = loc[3] - '0'
            if (lonS !in 0..9 || latS !in 0..9) return null
            lon += lonS * 2.0
            lat += latS * 1.0

            if (loc.length >= 6) {
                // Pod-kwadrat (a-x)
                val lonSS = loc[4].lowercaseChar() - 'a'
                val latSS = loc[5].lowercaseChar() - 'a'
                if (lonSS !in 0..23 || latSS !in 0..23) return null
                lon += lonSS * (2.0 / 24.0)
                lat += latSS * (1.0 / 24.0)

                if (loc.length >= 8) {
                    // Rozszerzony kwadrat (0-9)
                    val lonE = loc[6] - '0'
                    val latE = loc[7] - '0'
                    if (lonE !in 0..9 || latE !in 0..9) return null
                    lon += lonE * (2.0 / 24.0 / 10.0)
                    lat += latE * (1.0 / 24.0 / 10.0)

                    if (loc.length >= 10) {
                        // Rozszerzony pod-kwadrat (a-x)
                        val lonSE = loc[8].lowercaseChar() - 'a'
                        val latSE = loc[9].lowercaseChar() - 'a'
                        if (lonSE !in 0..23 || latSE !in 0..23) return null
                        lon += lonSE * (2.0 / 24.0 / 10.0 / 24.0)
                        lat += latSE * (1.0 / 24.0 / 10.0 / 24.0)

                        // Ostatni krok dla 10-znakowego
                        val lat_size = 1.0 / 24.0 / 10.0 / 24.0
                        val lon_size = 2.0 / 24.0 / 10.0 / 24.0

                        return LatLng(lat + lat_size / 2, lon + lon_size / 2)
                    }

                    // Zwracamy środek 8-znakowego kwadratu
                    val lat_size = 1.0 / 24.0 / 10.0
                    val lon_size = 2.0 / 24.0 / 10.0
                    return LatLng(lat + lat_size / 2, lon + lon_size / 2)
                }

                // Zwracamy środek 6-znakowego kwadratu
                val lat_size = 1.0 / 24.0
                val lon_size = 2.0 / 24.0
                return LatLng(lat + lat_size / 2, lon + lon_size / 2)
            }

            // Zwracamy środek 4-znakowego kwadratu
            val lat_size = 1.0
            val lon_size = 2.0
            return LatLng(lat + lat_size / 2, lon + lon_size / 2)
        }

        // Zwracamy środek pola (2-znakowy)
        val lat_size = 10.0
        val lon_size = 20.0
        return LatLng(lat + lat_size / 2, lon + lon_size / 2)
    }
}
