package com.pritevo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Full-screen frame.
 *
 * The outer [Modifier.background] paints every pixel with [bottomColor]; a spacer as tall as
 * the top safe-drawing inset is painted with [topColor], and [content] sits below it, padded
 * by the remaining horizontal and bottom insets.
 */
@Composable
fun SafeFrame(
    topColor: Color,
    bottomColor: Color,
    content: @Composable () -> Unit,
) {
    // With no top inset, e.g. in landscape or full-screen, this is zero tall and [topColor] never
    // shows.
    val top = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
    // Top is left out so [content] is not pushed down a second time below the painted spacer.
    val rest = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)

    // The padding from `rest` leaves the side and bottom inset strips showing this [bottomColor].
    Column(
        Modifier
            .fillMaxSize()
            .background(bottomColor)
    ) {
        // The inset layer takes exactly the top inset height and paints it.
        Spacer(Modifier.fillMaxWidth().windowInsetsTopHeight(top).background(topColor))

        // The weight gives this box all height left after the spacer, so the frame fills the
        // screen whatever the top inset is.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .consumeWindowInsets(top) // [content] is already below `top`; don't pad for it again
                .windowInsetsPadding(rest),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
