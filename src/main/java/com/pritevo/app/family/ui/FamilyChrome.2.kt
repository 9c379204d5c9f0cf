package com.pritevo.app.family.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.ui.theme.LocalNareaColors

@Composable
fun BottomBarItem(
    icon: Int,
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    badgeCount: Int = 0,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(top = 8.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 15dp corners are half the 30dp height, making a full pill. Fill and border are drawn
        // only when active.
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(30.dp)
                .background(
                    if (active) LocalNareaColors.current.selectionFill else Color.Transparent,
                    RoundedCornerShape(15.dp),
                )
                .then(
                    if (active) Modifier.border(1.dp, LocalNareaColors.current.selectionBorder, RoundedCornerShape(15.dp))
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // No description is set here; the label Text sits inside the same clickable Column,
            // whose merged semantics name the tab.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = when {
                    // The badge colour wins over the active colour, so a tab with a count is
                    // tinted as a threat even when selected.
                    badgeCount > 0 -> LocalNareaColors.current.threat
                    active -> LocalNareaColors.current.primary
                    else -> LocalNareaColors.current.textMuted
                },
            )
            // A zero or negative count shows no badge.
            if (badgeCount > 0) {
                // Counts of two or more digits get a 24dp-wide badge. The 9dp corners are half the
                // 18dp height, giving round ends.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset((-4).dp, (-2).dp)
                        .size(if (badgeCount > 9) 24.dp else 18.dp, 18.dp)
                        .background(LocalNareaColors.current.threat, RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 99 are capped at "99+" to fit the 24dp badge.
                    Text(
                        if (badgeCount > 99) "99+" else badgeCount.toString(),
                        color = LocalNareaColors.current.onFill,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // Keyed on label, so a new label starts again at 11sp. Each overflowing layout lowers the
        // size by 0.5sp and recomposes, so 11sp reaches the 8.5sp floor after at most five steps.
        var fontSize by remember(label) { mutableStateOf(11.sp) }
        Text(
            label,
            modifier = Modifier.padding(top = 3.dp),
            color = if (active) LocalNareaColors.current.primary else LocalNareaColors.current.textMuted,
            fontSize = fontSize,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            letterSpacing = 0.sp,
            softWrap = false,
            maxLines = 1,
            // Shrink the label in half-sp steps until it fits, but not below 8.5sp.
            onTextLayout = {
                if (it.hasVisualOverflow && fontSize.value > 8.5f) {
                    fontSize = (fontSize.value - 0.5f).sp
                }
            },
        )
    }
}
