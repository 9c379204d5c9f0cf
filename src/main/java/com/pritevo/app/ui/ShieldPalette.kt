package com.pritevo.app.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/** Colours and label for one shield state. */
data class ShieldPalette(
    val fill: Color,
    val border: Color,
    val ink: Color,
    @StringRes val label: Int,
)
