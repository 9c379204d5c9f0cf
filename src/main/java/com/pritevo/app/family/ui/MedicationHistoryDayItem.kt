/*
 * Renders one day of medication history as a lazy-list entry: a header row with the date and a
 * taken/scheduled count, then one indented row per recorded dose. The class is a composable
 * function object that holds the whole day list, and the list calls it with an index to pick the
 * day's DTO. Two flags derived from the scheduled and taken counts choose the count label and its
 * color.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.family.net.MedicationHistoryDayDto
import com.pritevo.app.ui.theme.LocalNareaColors

internal class MedicationHistoryDayItem(
    private val items: List<MedicationHistoryDayDto>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        val dto = items[index]
        // Requiring scheduled > 0 keeps a day with nothing scheduled from counting as fully taken;
        // taking more than scheduled, e.g. 3 of 2, still counts as fully taken.
        val fullyTaken = dto.scheduled > 0 && dto.taken >= dto.scheduled
        // Only true when both counts are zero; 0 scheduled with 1 taken is neither flag, so it
        // shows the "1 of 0" style count in the accent color.
        val nothingDue = dto.scheduled == 0 && dto.taken == 0
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = formatHistoryDate(dto.date), fontSize = 14.sp)
                val countLabel =
                    if (nothingDue) stringResource(R.string.family_medhistory_none_due)
                    else stringResource(R.string.family_medhistory_row, dto.taken, dto.scheduled)
                // Muted when nothing was due, "secure" when every dose was taken, accent otherwise
                val countColor =
                    if (nothingDue) LocalNareaColors.current.textMuted
                    else if (fullyTaken) LocalNareaColors.current.secure
                    else LocalNareaColors.current.accentText
                Text(text = countLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = countColor)
            }
            // Dose rows appear in list order; an empty doses list leaves only the header row.
            dto.doses.forEach { dose ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = formatTime(dose.takenAt),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = LocalNareaColors.current.primary,
                        modifier = Modifier.width(52.dp),
                    )
                    // The leading space separates the support label from the dose name; without
                    // support nothing is appended.
                    val withSupport =
                        if (dose.takenWithSupport) " " + stringResource(R.string.family_medhistory_with_support) else ""
                    Text(text = dose.name + withSupport, fontSize = 13.sp, color = LocalNareaColors.current.textMuted)
                }
            }
        }
    }
}
