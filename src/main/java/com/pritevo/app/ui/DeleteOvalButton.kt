/*
 * Draws a fully rounded outlined button that holds only a close icon, taking its fill, content,
 * border and icon colours from the theme's threat palette.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Pill-shaped, icon-only delete button in the outlined
 * threatFill/threat scheme, so it reads as a destructive action. The
 * [contentDescription] names the action for TalkBack.
 */
@Composable
fun DeleteOvalButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // This value is read from the composition local, so the button follows whichever colour set
    // the nearest provider supplies. Both threat and threatFill come from this one read.
    val colors = LocalNareaColors.current
    // sizeIn sets only minimums, so a caller's modifier can still enlarge the button. The icon is
    // 24 dp with 14 dp of padding on each side, which comes to 52 dp, so the 64 dp minimum width
    // decides the width. Zero vertical padding lets the 48 dp minimum height set the height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.sizeIn(minWidth = 64.dp, minHeight = 48.dp),
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.threatFill,
            contentColor = colors.threat,
        ),
        border = BorderStroke(1.5.dp, colors.threat),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
    ) {
        // The icon carries the description because the button has no text of its own.
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = colors.threat,
        )
    }
}
