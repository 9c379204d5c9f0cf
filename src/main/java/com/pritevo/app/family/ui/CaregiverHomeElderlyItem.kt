/*
 * Renders a fixed-width clickable card for the list entry at the given index, switching between
 * two styles by comparing its household id with the view model's active household. A click hands
 * the entry to the view model's elderly click handler.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.ui.theme.LocalNareaColors

// Card for one linked elderly person; the active household is highlighted with a border and fill.
@Composable
fun LazyItemScope.CaregiverHomeElderlyItem(
    items: List<FamilySession.LinkedElderly>,
    vm: FamilyViewModel,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass an index taken from this same
    // list.
    val e = items.get(index)
    // Selection is decided by household id, so entries sharing one household id are all
    // highlighted together.
    val selected = e.householdId == vm.activeHouseholdId
    // A selected card gets a 2dp border from the modifier and no card border, while an unselected
    // one gets only a 1dp card border, so one border shows either way.
    Card(
        modifier = androidx.compose.ui.Modifier
            .then(androidx.compose.ui.Modifier.width(110.dp))
            .clickable { vm.onElderlyClick(e) }.then(
                if (selected) Modifier.border(
                    2.dp,
                    LocalNareaColors.current.secure,
                    RoundedCornerShape(10.dp)
                ) else Modifier
            ),
        shape = RoundedCornerShape(10.dp),
        border = if (!selected) BorderStroke(
            1.dp,
            LocalNareaColors.current.upcomingBorder
        ) else null,
        colors = CardDefaults.cardColors(containerColor = if (!selected) LocalNareaColors.current.cardUpcoming else LocalNareaColors.current.secureFill),
        content = {
            Text(
                text = e.name,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
    )
}
