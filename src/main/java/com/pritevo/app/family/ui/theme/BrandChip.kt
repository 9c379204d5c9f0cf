/*
 * Gives FilterChips brand colors and borders read from LocalNareaColors, so chips follow whichever
 * palette the surrounding theme provides.
 */
package com.pritevo.app.family.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pritevo.app.ui.theme.LocalNareaColors

/** Shared brand chip style; colors follow the active theme palette. */
object BrandChip {
    /**
     * Only the selected-state colors are overridden; unselected ones keep the FilterChipDefaults
     * values.
     */
    @Composable
    fun colors(): SelectableChipColors {
        val c = LocalNareaColors.current
        return FilterChipDefaults.filterChipColors(
            selectedContainerColor = c.selectionFill,
            selectedLabelColor = c.primary,
            selectedLeadingIconColor = c.primary,
        )
    }

    /**
     * Width stays at 1dp in both states, so selecting a chip changes only the border color and not
     * its size.
     */
    @Composable
    fun border(selected: Boolean): BorderStroke {
        val c = LocalNareaColors.current
        return BorderStroke(
            width = 1.dp,
            color = if (selected) c.selectionBorder else c.outline,
        )
    }
}
