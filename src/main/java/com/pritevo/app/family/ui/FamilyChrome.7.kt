package com.pritevo.app.family.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.ui.theme.LocalNareaColors

/** Size of the centre avatar on the Kring map. */
val KringCenterAvatar: Dp = 84.dp

/** Evenly spreads a group's members along an arc centred on [mid] degrees. */
private fun kringArc(group: List<KringNode>, mid: Double): List<Pair<KringNode, Double>> {
    // Spreads 150 degrees across the members, capped at 52 apart, so 2 members sit 52 apart and 3
    // sit 50 apart. coerceAtLeast keeps an empty group from dividing by zero.
    val step = minOf(52.0, 150.0 / group.size.coerceAtLeast(1))   // tighter spacing for bigger groups, capped
    // Offsets are symmetric around mid, so 3 members land at mid-50, mid and mid+50. Results are
    // converted to radians.
    return group.mapIndexed { i, n -> n to Math.toRadians(mid + (i - (group.size - 1) / 2.0) * step) }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).background(color, CircleShape))
        Text(label, color = LocalNareaColors.current.textMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
    }
}
