/*
 * Five fixed ARGB colors, from dark navy to off-white, that feed the app's color schemes.
 */
package com.example.gpsboatspeed.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBlue = Color(0xFF0D1B2A)
val NightBlue = Color(0xFF1B263B)
val SteelBlue = Color(0xFF415A77)
val Silver = Color(0xFF778DA9)
val OffWhite = Color(0xFFE0E1DD)
