/*
 * Holds the app's colours and LiveLearnTheme, the light Material theme MainActivity wraps every
 * screen in. The auth and plans screens read the capitalised names defined here; the lowercase
 * names other screens read are the same colours, defined in Components.kt.
 */
package us.calvozo.livelearn.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val ForestDeep = Color(0xFF082B20)
val Forest = Color(0xFF0D3B2C)
val ForestSoft = Color(0xFFE2EFE8)
val Emerald = Color(0xFF1F8A5B)
val EmeraldBright = Color(0xFF2DB57A)
val Lime = Color(0xFFC8F169)
val LimeSoft = Color(0xFFEEF9D2)
val Paper = Color(0xFFF5F7F3)
val SurfaceWhite = Color(0xFFFFFFFF)
val Line = Color(0xFFDDE5E0)
val Muted = Color(0xFF66756D)
val Ink = Color(0xFF13211B)
val ErrorInk = Color(0xFFB3261E)

/**
 * Light Material colours built from the palette above, so plain Material parts (text fields,
 * progress bars, dialogs) match the screens.
 */
@Composable
fun LiveLearnTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Forest,
            onPrimary = Color.White,
            secondary = Emerald,
            background = Paper,
            onBackground = Ink,
            surface = SurfaceWhite,
            onSurface = Ink,
            onSurfaceVariant = Muted,
            outline = Line,
            error = ErrorInk,
        ),
        content = content,
    )
}
