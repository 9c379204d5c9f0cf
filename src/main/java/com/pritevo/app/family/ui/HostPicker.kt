/*
 * Renders a labelled, horizontally scrolling strip of host chips and reports which one the user
 * taps. Each HostDto becomes one chip. Its fill, border and text weight come from comparing its
 * scopeId with selectedScopeId. A tap passes that scopeId to onSelect. Nothing here holds
 * selection state, so the caller must feed the new id back as selectedScopeId for the highlight to
 * move.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.family.net.HostDto
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Scope selection across hosts: a horizontally scrollable row of selectable tap targets
 * (≥56dp touch), shown only when [HostSelection.showPicker] allows it.
 */
@Composable
fun HostPicker(hosts: List<HostDto>, selectedScopeId: String, onSelect: (String) -> Unit) {
    // Returning early emits nothing at all, so the caption and outer padding disappear along with
    // the chips.
    if (!HostSelection.showPicker(hosts)) return
    val c = LocalNareaColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
            stringResource(R.string.family_hostpicker_label),
            style = MaterialTheme.typography.labelMedium, color = c.textMuted, modifier = Modifier.padding(bottom = 4.dp),
        )
        // The scroll lets the chips run past the screen edge instead of wrapping.
        // rememberScrollState keeps the scroll offset across recompositions.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            hosts.forEach { h ->
                val isSel = h.scopeId == selectedScopeId
                // isBlank also catches whitespace-only names, which then get the localized
                // placeholder instead of an empty-looking chip.
                val label = if (h.name.isBlank()) stringResource(R.string.family_hostpicker_unnamed) else h.name
                // selected: selection fill + selection border; unselected: card fill + outline border
                val shape = RoundedCornerShape(16.dp)
                val bg = if (isSel) c.selectionFill else c.card
                // The thicker 2dp border on the selected chip shows selection by shape as well as
                // color.
                val stroke = if (isSel) BorderStroke(2.dp, c.selectionBorder) else BorderStroke(1.dp, c.outline)
                // Role.RadioButton with the selected flag tells accessibility services which chip
                // is chosen. Tapping the already selected chip still calls onSelect with the same
                // id.
                Surface(
                    modifier = Modifier.heightIn(min = 56.dp).widthIn(min = 96.dp).selectable(
                        selected = isSel,
                        role = Role.RadioButton,
                        onClick = { onSelect(h.scopeId) },
                    ),
                    shape = shape,
                    color = bg,
                    border = stroke,
                ) {
                    Row(
                        Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                    ) {
                        // Text is kept to one line, and bold weight marks the selected chip
                        // alongside its colors.
                        Text(
                            label,
                            style = MaterialTheme.typography.titleMedium,
                            color = c.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
