package com.pritevo.app.family.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/** HouseholdChips is the horizontally scrolling household switcher — one chip
 *  per (id, name) pair (tap to make active), plus an add chip while [canAdd]. */
@Composable
fun HouseholdChips(
    names: List<Pair<String, String>>,
    activeId: String,
    canAdd: Boolean,
    addLabel: String,
    onTap: (String) -> Unit,
    onAdd: () -> Unit,
) {
    // Chips never wrap. Extra chips overflow sideways and scroll instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If two pairs share activeId, both show as active. An empty list leaves only the add
        // chip, or nothing when canAdd is false.
        names.forEach { (id, name) ->
            val active = id == activeId
            // Clip comes before background and clickable so the fill and the ripple both follow
            // the pill outline. RoundedCornerShape(50) means 50 percent corners, so the ends are
            // fully round at any chip height. Padding comes after clickable, so the padded area
            // also takes taps.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (active) LocalNareaColors.current.primary else LocalNareaColors.current.card)
                    .border(
                        1.dp,
                        if (active) LocalNareaColors.current.primary else LocalNareaColors.current.outline,
                        RoundedCornerShape(50),
                    )
                    .clickable(role = Role.Tab) { onTap(id) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null description because the name text already labels the chip.
                Icon(
                    painterResource(R.drawable.ic_shield), null,
                    modifier = Modifier.size(16.dp),
                    tint = if (active) LocalNareaColors.current.onFill else LocalNareaColors.current.primary,
                )
                // A single line keeps every chip the same height, even with long names.
                Text(
                    name,
                    modifier = Modifier.padding(start = 6.dp),
                    color = if (active) LocalNareaColors.current.onFill else LocalNareaColors.current.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
        // This chip has no background, so it stays see-through and reads differently from the
        // household chips. It uses Role.Button, not Role.Tab, because it runs an action instead of
        // selecting a household.
        if (canAdd) Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, LocalNareaColors.current.outline, RoundedCornerShape(50))
                .clickable(role = Role.Button, onClick = onAdd)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_add), null, modifier = Modifier.size(16.dp), tint = LocalNareaColors.current.textMuted)
            Text(
                addLabel,
                modifier = Modifier.padding(start = 6.dp),
                color = LocalNareaColors.current.textMuted,
                fontSize = 14.sp,
                maxLines = 1,
            )
        }
    }
}
