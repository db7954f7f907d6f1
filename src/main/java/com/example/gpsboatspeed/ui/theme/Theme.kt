/*
 * Builds the app's Material 3 theme: GPSBoatSpeedTheme picks a color scheme and wraps its content
 * in MaterialTheme together with the shared Typography. By default, dark or light follows the
 * system setting. Wallpaper-based dynamic colors are used only when the caller asks for them and
 * the device runs Android 12 (API S) or newer.
 */
package com.example.gpsboatspeed.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Silver,
    onPrimary = DarkBlue,
    secondary = SteelBlue,
    onSecondary = OffWhite,
    background = DarkBlue,
    onBackground = OffWhite,
    surface = NightBlue,
    onSurface = OffWhite
)

private val LightColorScheme = lightColorScheme(
    primary = SteelBlue,
    onPrimary = Color.White,
    secondary = Silver,
    onSecondary = DarkBlue,
    background = Color.White,
    onBackground = DarkBlue,
    surface = OffWhite,
    onSurface = DarkBlue
)

@Composable
fun GPSBoatSpeedTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (S), so on older devices this check fails and the fixed
        // palettes below are used even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Without dynamic colors, darkTheme alone chooses between the two fixed palettes.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
