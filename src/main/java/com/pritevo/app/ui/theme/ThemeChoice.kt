package com.pritevo.app.ui.theme

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext

/** Vom Nutzer gewähltes Theme. */
enum class ThemeChoice {
    SYSTEM,
    LIGHT,
    DARK
}

/** Die gewählte Einstellung als beobachtbarer Wert. */
@Composable
fun rememberThemeChoice(): ThemeChoice {
    val context = LocalContext.current
    // Keyed on the context, so a new context fetches the state again.
    val choice = remember(context) { ThemePreferences.state(context) }
    return choice.value
}

/** Soll gerade das dunkle Schema laufen? Bei [ThemeChoice.SYSTEM] übernommen – sonst die Einstellung. */
@Composable
fun ThemeChoice.useDark(): Boolean = when (this) {
    ThemeChoice.LIGHT -> false
    ThemeChoice.DARK -> true
    // isSystemInDarkTheme is only callable in composition; paletteFor takes the flag instead so it
    // works outside Compose.
    ThemeChoice.SYSTEM -> isSystemInDarkTheme()
}

/**
 * Die feste Narea-Palette für diese Einstellung; bei [ThemeChoice.SYSTEM] entscheidet [systemDark].
 */
fun ThemeChoice.paletteFor(systemDark: Boolean): NareaColors = when (this) {
    ThemeChoice.LIGHT -> LightNarea
    ThemeChoice.DARK -> DarkNarea
    ThemeChoice.SYSTEM -> if (systemDark) DarkNarea else LightNarea
}

/**
 * Feste Narea-Palette passend zur *gespeicherten* Einstellung – der Nachtmodus kommt aus der
 * Konfiguration des Kontexts.
 */
fun chosenPalette(context: Context): NareaColors {
    // uiMode also carries the UI type bits, so only the night bits are compared; an undefined
    // night mode counts as light.
    val systemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    return ThemePreferences.get(context).paletteFor(systemDark)
}

/**
 * Das Fenster auf den Hintergrund der Palette stellen.
 */
fun Window.followPalette(palette: NareaColors) {
    setBackgroundDrawable(ColorDrawable(palette.background.toArgb()))
}
