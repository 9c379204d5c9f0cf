package com.pritevo.app.family.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.pritevo.app.ui.theme.LocalNareaColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The constellation ring: family and care nodes on a shared orbit, no rank.
 *  12 s linear turn; `animator_duration_scale == 0` → fully static.
 *  [center] is composed in the middle of the ring. */
@Composable
fun KringConstellation(
  nodes: List<KringNode>,
  familyLegend: String,
  careLegend: String,
  modifier: Modifier = Modifier,
  center: @Composable () -> Unit,
) {
  val ctx = LocalContext.current
  // A system animation scale of 0 means animations are switched off.
  val still = remember {
    // Read once and kept for as long as this composable stays in the composition. If the setting
    // is absent, it defaults to 1, which keeps the animation running.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
  }
  val t = if (still) 0f else {
    rememberInfiniteTransition(label = "kring").animateFloat(
      0f, 1f,
      infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart), label = "clock",
    ).value
  }
  val nc = LocalNareaColors.current
  val careColor = nc.textMuted
  // The ring and its legend are decorative: their semantics are cleared so
  // TalkBack and D-pad focus skip the figure. The figure does not scroll.
  Column(modifier.fillMaxWidth().clearAndSetSemantics {}, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
  BoxWithConstraints(Modifier.fillMaxWidth().height(336.dp), contentAlignment = Alignment.Center) {
    // Height is fixed at 336 dp, so the ring side never exceeds 336 dp even on wide screens.
    val ring = min(maxWidth, maxHeight)
    // A 336 dp ring gives scale 1.12, so the radius is 116 × 1.12 = 129.92 dp.
    val scale = ring.value / 300f                                // viewBox 300
    val radius = (116f * scale).dp                               // nodes sit on the r=116 orbit
    nodes.forEachIndexed { index, node ->
      // Nodes are spread evenly and advance together with the clock.
      val turn = 2.0 * PI * (index.toDouble() / nodes.size + t)
      // Offsets are measured from the box centre. With y pointing down, a growing angle moves the
      // nodes clockwise.
      Box(
        Modifier
          .offset(radius * cos(turn).toFloat(), radius * sin(turn).toFloat())
          .size(12.dp)
          .background(if (node.family) nc.accent else careColor, CircleShape),
      )
    }
    // It is composed last, so it draws above any node it overlaps.
    center()
  }
  // The care legend is shown only when at least one care node exists.
  Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
    LegendDot(LocalNareaColors.current.accent, familyLegend)
    if (nodes.any { !it.family }) LegendDot(careColor, careLegend)
  }
  }
}
