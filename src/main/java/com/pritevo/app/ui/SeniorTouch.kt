package com.pritevo.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Touch sizes for the parent's screens: targets well above the 48 dp minimum, large glyphs. */
object SeniorTouch {
    /** A tappable circle or row at least this tall. */
    val TARGET: Dp = 64.dp

    /** An icon inside such a target. */
    val GLYPH: Dp = 32.dp
}
