@file:JvmName("ThemeKt")

package com.pritevo.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Light M3 scheme built from the Narea light palette; unset roles keep the Material defaults. */
val LightScheme: ColorScheme =
    lightColorScheme(
        primary = LightNarea.primary,
        onPrimary = LightNarea.onFill,
        secondary = LightNarea.accent,
        onSecondary = LightNarea.onFill,
        background = LightNarea.background,
        onBackground = LightNarea.text,
        surface = LightNarea.card,
        onSurface = LightNarea.text,
        error = LightNarea.threat,
        onError = LightNarea.onFill,
    )

/** Dark M3 scheme built from the Narea dark palette; all surface containers use the card color. */
val DarkScheme: ColorScheme =
    darkColorScheme(
        primary = DarkNarea.primary,
        onPrimary = DarkNarea.onFill,
        primaryContainer = DarkNarea.primaryContainer,
        onPrimaryContainer = DarkNarea.primary,
        secondaryContainer = DarkNarea.primaryContainer,
        onSecondaryContainer = DarkNarea.primary,
        tertiaryContainer = DarkNarea.primaryContainer,
        onTertiaryContainer = DarkNarea.primary,
        secondary = DarkNarea.accent,
        onSecondary = DarkNarea.onFill,
        background = DarkNarea.background,
        onBackground = DarkNarea.text,
        surface = DarkNarea.card,
        onSurface = DarkNarea.text,
        surfaceVariant = DarkNarea.card,
        onSurfaceVariant = DarkNarea.textMuted,
        surfaceContainerLowest = DarkNarea.card,
        surfaceContainerLow = DarkNarea.card,
        surfaceContainer = DarkNarea.card,
        surfaceContainerHigh = DarkNarea.card,
        surfaceContainerHighest = DarkNarea.card,
        outline = DarkNarea.upcomingBorder,
        outlineVariant = DarkNarea.outline,
        error = DarkNarea.threat,
        onError = DarkNarea.onFill,
    )

/** Material typography with custom sizes and line heights for the body, title and label styles. */
private val NareaTypography =
    Typography(
        bodyLarge = TextStyle(fontSize = 20.sp, lineHeight = 28.sp),
        bodyMedium = TextStyle(fontSize = 18.sp, lineHeight = 26.sp),
        titleLarge = TextStyle(fontSize = 26.sp, lineHeight = 32.sp),
        labelLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp),
    )

/**
 * Provides the Narea palette for the chosen theme through [LocalNareaColors] and
 * applies the matching Material color scheme and typography.
 */
@Composable
fun NareaTheme(choice: ThemeChoice = rememberThemeChoice(), content: @Composable () -> Unit) {
    // The same flag picks both the palette and the Material scheme, so the two always agree on
    // light or dark.
    val dark = choice.useDark()
    // The Narea palette is provided outside MaterialTheme, so content can read LocalNareaColors
    // and MaterialTheme together, and both follow one choice.
    CompositionLocalProvider(LocalNareaColors provides if (dark) DarkNarea else LightNarea) {
        // In the dark scheme every surface container maps to the card color, so cards, sheets and
        // menus share one background. The light scheme and the typography keep Material defaults
        // for any role they don't set.
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = NareaTypography,
            content = content,
        )
    }
}
