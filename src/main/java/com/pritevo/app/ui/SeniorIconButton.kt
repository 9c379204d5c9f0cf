/*
 * Draws a round, clickable icon button: a Material 3 Surface clipped to a circle of `size`, filled
 * with `background` and optionally outlined by `border`, with the icon centered inside it. Both
 * the circle and glyph sizes default to SeniorTouch values unless the caller passes its own.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp

/** Circular icon button with a senior-mode touch target. */
@Composable
fun SeniorIconButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
    background: Color,
    modifier: Modifier = Modifier,
    size: Dp = SeniorTouch.TARGET,
    glyphSize: Dp = SeniorTouch.GLYPH,
    border: BorderStroke? = null,
) {
    // A clickable circular Surface sized exactly to `size`, with the glyph centered inside.
    Surface(
        onClick = onClick,
        modifier = modifier.size(size),
        shape = CircleShape,
        color = background,
        border = border,
    ) {
        // Surface hands its minimum size to its content, so this Box fills the whole circle and
        // Center puts the glyph in its middle.
        Box(contentAlignment = Alignment.Center) {
            // Only the glyph shrinks to `glyphSize`, and the whole circle stays clickable. For
            // example, a 24dp glyph in a 56dp button leaves (56 − 24) / 2 = 16dp of touch area on
            // each side.
            Icon(painter, contentDescription, Modifier.size(glyphSize), tint = tint)
        }
    }
}
