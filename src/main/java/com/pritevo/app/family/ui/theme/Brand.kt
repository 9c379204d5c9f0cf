/*
 * Builds the family app's Material theme from the shared NareaColors palettes. A theme choice
 * picks dark or light, and the same flag selects both the palette provided through
 * LocalNareaColors and the Material color scheme, so the two never disagree. The light scheme is
 * built once from LightNarea plus a few fixed colors, while the dark scheme is derived from the
 * palette on each call. In both schemes every surface-container slot maps to the card color.
 */
package com.pritevo.app.family.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaColors
import com.pritevo.app.ui.theme.ThemeChoice
import com.pritevo.app.ui.theme.DarkNarea
import com.pritevo.app.ui.theme.LightNarea
import com.pritevo.app.ui.theme.rememberThemeChoice
import com.pritevo.app.ui.theme.useDark

/** Family app theme: Material color schemes built from the shared NareaColors palettes. */
private val LightScheme = LightNarea.let { c ->
    val OnVariant = Color(0xFF4B5B66)
    // The light scheme uses fixed outline colors, while the dark scheme takes its outlines from
    // palette fields.
    val OutlineLight = Color(0xFF8CA0AD)
    val OutlineVariantLight = Color(0xFFD3DEE5)
    lightColorScheme(
        primary = c.primary, onPrimary = c.onFill, primaryContainer = c.primaryContainer, onPrimaryContainer = c.primary,
        secondary = c.accent, onSecondary = c.onFill, secondaryContainer = c.primaryContainer, onSecondaryContainer = c.primary,
        tertiaryContainer = c.primaryContainer, onTertiaryContainer = c.primary,
        background = c.background, onBackground = c.text, surface = c.card, onSurface = c.text,
        surfaceVariant = c.card, onSurfaceVariant = OnVariant, surfaceContainer = c.card,
        outline = OutlineLight, outlineVariant = OutlineVariantLight,
        surfaceContainerLowest = c.card, surfaceContainerLow = c.card,
        surfaceContainerHigh = c.card, surfaceContainerHighest = c.card,
    )
}

/** Corner radii: 10dp small, 18dp medium, 22dp large. */
private val Shapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(22.dp),
)

/**
 * Unlike the light scheme, on-colors use the palette background and error maps to threat; the
 * light scheme leaves error at the Material default.
 */
private fun darkScheme(p: NareaColors) = darkColorScheme(
    primary = p.primary, onPrimary = p.background, primaryContainer = p.primaryContainer, onPrimaryContainer = p.primary,
    secondary = p.accent, onSecondary = p.background, secondaryContainer = p.primaryContainer, onSecondaryContainer = p.primary,
    tertiaryContainer = p.primaryContainer, onTertiaryContainer = p.primary,
    background = p.background, onBackground = p.text, surface = p.card, onSurface = p.text,
    surfaceVariant = p.card, onSurfaceVariant = p.textMuted, surfaceContainer = p.card,
    error = p.threat,
    outline = p.upcomingBorder, outlineVariant = p.outline,
    surfaceContainerLowest = p.card, surfaceContainerLow = p.card,
    surfaceContainerHigh = p.card, surfaceContainerHighest = p.card,
)

@Composable
fun NareaFamilyTheme(
    choice: ThemeChoice? = rememberThemeChoice(),
    content: @Composable () -> Unit,
    ) {
    // A null choice falls back to SYSTEM.
    val dark = (choice ?: ThemeChoice.SYSTEM).useDark()
    val palette = if (dark) DarkNarea else LightNarea
    // The palette is provided around MaterialTheme, so content can read both LocalNareaColors and
    // MaterialTheme colors.
    CompositionLocalProvider(LocalNareaColors provides palette) {
        MaterialTheme(colorScheme = if (dark) darkScheme(palette) else LightScheme, shapes = Shapes, content = content)
    }
}
