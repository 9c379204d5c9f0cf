package com.pritevo.app.family.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaColors
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Draws the orbiting layout of the kring constellation inside a box that knows its own size.
// It places each node on one of two arcs, paints the orbit disc and ring, the connecting
// lines and each node's label and avatar.
@Composable
private fun BoxWithConstraintsScope.KringConstellationBox(
    nodes: List<KringNode>,
    nc: NareaColors,
    careColor: Color,
    clock: Float,
    center: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val w = with(density) { maxWidth.toPx() }
    val h = with(density) { maxHeight.toPx() }
    // The radius is capped by both sides; for a 400×300 px box this is min(136, 93) = 93 px, so
    // the ring fits the shorter room.
    val radius = min(w * 0.34f, h * 0.31f)
    val famNodes = nodes.filter { it.family }
    val careNodes = nodes.filter { !it.family }
    // Family and care nodes are laid out as two separate groups, one given -90.0 and the other
    // 90.0.
    val famArc = arc(famNodes, -90.0)
    val careArc = arc(careNodes, 90.0)
    // The index runs across both groups, so care nodes continue the numbering after the family
    // nodes.
    val placed: List<Pair<KringNode, Offset>> = (famArc + careArc).mapIndexed { i, (node, angle) ->
        val phase = sin((clock + i * 0.37) * 2 * Math.PI) * with(density) { 3.dp.toPx() }
        val r = radius + phase
        // Offsets are relative to the centre, not absolute positions.
        node to Offset((cos(angle) * r).toFloat(), (sin(angle) * r).toFloat())
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val c = Offset(size.width / 2f, size.height / 2f)
        drawCircle(
            color = nc.sky.copy(alpha = 0.16f),
            radius = radius,
            center = c,
        )
        drawCircle(
            color = nc.sky.copy(alpha = 0.55f),
            radius = radius,
            center = c,
            style = Stroke(width = 1.dp.toPx()),
        )
        placed.forEach { (node, offset) ->
            drawLine(
                color = (if (node.family) nc.accent else careColor).copy(alpha = 0.55f),
                start = c,
                end = c + offset,
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = if (node.family) null else
                    PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx())),
            )
        }
    }

    // Composed after the canvas so this disc covers where the lines meet the centre.
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(LocalNareaColors.current.background, CircleShape),
        contentAlignment = Alignment.Center,
    ) { center() }

    placed.forEach { (node, offset) ->
        val accent = if (node.family) LocalNareaColors.current.accentText else careColor
        // Screen y grows downward, so negative y means the node sits above the centre.
        val topSide = offset.y < 0f
        val labelPx = with(density) { 17.dp.roundToPx() }

        Column(
            modifier = Modifier
                .offset {
                    // The column is pushed 17 dp further outward on its own side to leave room for
                    // the label.
                    IntOffset(
                        offset.x.roundToInt(),
                        offset.y.roundToInt() + (if (topSide) -labelPx else labelPx)
                    )
                }
                .width(104.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            @Composable
            fun Label() {
                Text(
                    text = node.name.trim().substringBefore(" "),
                    color = LocalNareaColors.current.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = node.caption,
                    color = accent,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The label always goes on the side facing away from the centre.
            if (topSide) {
                Label()
                Spacer(Modifier.height(3.dp))
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(if (node.isMe) accent else LocalNareaColors.current.card, CircleShape)
                    .border(2.dp, accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A blank name still gets a visible initial.
                val initial = node.name.trim().take(1).uppercase().ifEmpty { "?" }
                Text(
                    text = initial,
                    color = if (node.isMe) LocalNareaColors.current.onFill else accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (!topSide) {
                Spacer(Modifier.height(3.dp))
                Label()
            }
        }
    }
}
