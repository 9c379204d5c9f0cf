package com.pritevo.app.family.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Compact "naar weekoverzicht" link — two icons: a month-grid calendar
 * followed by a right-pointing arrow. Wire [onClick] to whatever callback
 * should open the week view.
 *
 * Large tap target, icon-only affordance backed by [description] for
 * screen readers (which the caller must supply since the icons are
 * decorative).
 */
@Composable
fun WeekOverviewLink(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalNareaColors.current
    // The 48dp minimum comes before clickable, so the whole enlarged area reacts to taps; padding
    // comes after it, so the padded edge is tappable too.
    Row(
        modifier = modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Merging descendants under one description makes the row read as a single button,
                // since both images below have no description of their own.
                this.contentDescription = description
                role = Role.Button
            }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Both icons take the theme's primary tint, so the drawables' own colors never show.
        Image(
            painter = painterResource(R.drawable.ic_calendar_month),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(colors.primary),
        )
        Image(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(colors.primary),
        )
    }
}
