/*
 * Lets the proactive overlay activity pass a palette to its window's followPalette.
 */
package com.pritevo.app.proactive

import com.pritevo.app.ui.theme.NareaColors
import com.pritevo.app.ui.theme.followPalette

fun ProactiveOverlayActivity.applyPalette(palette: NareaColors) {
    window.followPalette(palette)
}
