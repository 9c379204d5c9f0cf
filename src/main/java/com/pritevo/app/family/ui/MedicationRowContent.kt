/*
 * Renders one medication as a card body: a colored circle, the name, a detail line and optional
 * instructions, with edit and delete buttons underneath. The caller owns the two MutableState
 * holders. The buttons only put this row's medication into them and never clear them, so resetting
 * them is left to whoever holds the state.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.ui.theme.LocalNareaColors

@Composable
internal fun ColumnScope.MedicationRowContent(
    med: MedicationDto,
    context: Context,
    editingMed: MutableState<MedicationDto?>,
    deletingMed: MutableState<MedicationDto?>,
) {
    // The 14dp padding wraps both rows, so the buttons line up with the text above them.
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the theme's primary color when the stored color can't be parsed
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        runCatching { Color(android.graphics.Color.parseColor(med.color)) }.getOrDefault(LocalNareaColors.current.primary),
                        CircleShape
                    )
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width remains after the 36dp circle and
            // 12dp spacer, so long names wrap instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // The formatted resource receives three arguments in order: dosage, the
                // time-of-day label and the frequency label, all of which the resource string must
                // place.
                val detail =
                    stringResource(
                        R.string.family_medicatie_row_detail,
                        med.dosage,
                        timeOfDaySlotsLabel(context, med.timeOfDay),
                        frequencyLabel(context, med.frequency),
                    )
                Text(
                    med.name,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
                Text(
                    detail,
                    fontSize = 13.sp,
                    color = LocalNareaColors.current.textMuted,
                )
                // isNotBlank skips both empty and whitespace-only instructions, so no blank third
                // line is drawn.
                if (med.instructions.isNotBlank()) {
                    Text(
                        med.instructions,
                        fontSize = 12.sp,
                        color = LocalNareaColors.current.textMuted,
                    )
                }
            }
        }
        // Arrangement.End pushes both buttons to the right edge of the full-width row.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Assigning the same med again leaves the state value equal, so a repeated tap is not
            // a new value.
            TextButton(
                onClick = { editingMed.value = med },
                content = { Text(stringResource(R.string.family_medicatie_edit)) },
            )
            // Deletion is not performed here; this only records which medication was chosen.
            TextButton(
                onClick = { deletingMed.value = med },
                content = { Text(stringResource(R.string.family_medicatie_delete)) },
            )
        }
    }
}
