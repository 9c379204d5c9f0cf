/*
 * Renders the body of one grocery-list card from a GroceryListDto: a header row with a cart icon,
 * a title built from the view model's parent name and the list's member name, a meta line with the
 * sent date and item count, and an archived-on line for archived lists. Below the header each item
 * gets its own row, followed by one action button chosen by the list's status. The buttons change
 * nothing directly; they write the list id into archiveConfirm or deleteConfirm, which the caller
 * supplies and owns.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.GroceryListDto
import com.pritevo.app.ui.theme.LocalNareaColors
import java.util.Locale

/**
 * Neither confirm state is read here; each button only writes dto.id into one of them, so a
 * repeated click writes the same id again.
 */
@Composable
internal fun ColumnScope.BoodschappenCardContent(
    dto: GroceryListDto,
    model: FamilyViewModel,
    archiveConfirm: MutableState<String>,
    deleteConfirm: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(painter = painterResource(R.drawable.ic_shopping_cart), contentDescription = null, modifier = Modifier.size(24.dp), tint = LocalNareaColors.current.accent)
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1F), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val parentName = model.parentName
                // isBlank also covers whitespace-only names, so a parent name of "  " falls back
                // to the default label.
                val parentLabel = if (parentName.isBlank()) stringResource(R.string.family_default_parent_lc) else parentName
                // A blank memberName picks the one-argument title template, and any other value
                // picks the two-argument one with the member name.
                val listTitle: String = if (dto.memberName.isBlank()) stringResource(R.string.family_boodschappen_list_title, parentLabel) else stringResource(R.string.family_boodschappen_list_title_to, parentLabel, dto.memberName)
                Text(
                    text = listTitle,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
                // The item count is the raw size of dto.items, so entries that are empty after
                // trimming still count; for example, three entries pass 3 to the suffix template.
                val dayAndDate: String = formatDayDate(dto.sentAt) + stringResource(R.string.family_boodschappen_list_meta_suffix, dto.items.size)
                Text(
                    text = dayAndDate,
                    color = LocalNareaColors.current.textMuted,
                    fontSize = 13.sp,
                )
                val archivedAt = dto.archivedAt
                // Both checks must pass; a list with archivedAt set but a status other than
                // "archived" shows no archived-on line.
                if (archivedAt != null && dto.status == "archived") {
                    val archiveDay: String = formatDayDate(archivedAt)
                    // The date is shown mid-sentence, so its first letter is lowercased
                    val archiveDayWithLower: String = archiveDay.replaceFirstChar { it.lowercase(Locale.ROOT) }
                    Text(
                        text = stringResource(R.string.family_boodschappen_archived_on, archiveDayWithLower),
                        color = LocalNareaColors.current.textMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // With no items the divider is skipped too, so the card shows only the header and the
        // button.
        if (dto.items.isNotEmpty()) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
            for (itemText in dto.items) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(14.dp), tint = LocalNareaColors.current.accent)
                    // Each item is trimmed for display only; a whitespace-only item still gets a
                    // row with an icon and empty text.
                    Text(text = itemText.trim(), fontSize = 15.sp)
                }
            }
        }
        // The status comparisons are exact and case-sensitive, so any status other than these two
        // shows no button.
        if (dto.status == "active") {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = remember(dto) { { archiveConfirm.value = dto.id } },
                    content = { Text(stringResource(R.string.family_boodschappen_archive)) },
                )
            }
        } else if (dto.status == "archived") {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = remember(dto) { { deleteConfirm.value = dto.id } },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = LocalNareaColors.current.threat,
                    ),
                    content = { Text(stringResource(R.string.family_boodschappen_delete)) },
                )
            }
        }
    }
}
