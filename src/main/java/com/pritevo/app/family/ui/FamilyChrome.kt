/*
 * Compose pieces for the family screen: a header with a spinning refresh button, bottom-bar tab
 * items with count badges, tone-coloured status chips, a scrolling household switcher and a ring
 * figure of family and care members. Every colour is read from the theme palette in
 * LocalNareaColors, so all of these must be called inside composition. The Tone.ink and Tone.soft
 * getters turn a Tone into a foreground and a fill colour, and StatusChip paints with both.
 * KringConstellation spreads nodes evenly on one orbit and turns them with a 12-second clock.
 * KringConstellationBox places family and care members on two opposite arcs from kringArc, draws
 * spokes to each one and labels every avatar.
 */
package com.pritevo.app.family.ui

import android.provider.Settings
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Header of the family screen: logo, wordmark, role label and a refresh button
// that spins while a refresh runs.
@Composable
fun FamilyHeader(
    roleLabel: String,
    refreshing: Boolean,
    refreshLabel: String,
    onRefresh: () -> Unit,
) {
    // The palette is read once here, and every colour in the header comes from it.
    val c = LocalNareaColors.current

    Row(
        Modifier
            .fillMaxWidth()
            .background(c.background)
            .padding(start = 18.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo has no content description because the wordmark next to it already announces
        // the app name.
        Image(
            painterResource(R.drawable.ic_narea_logo),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
        )
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.Bottom) {
            // On a dark theme the white wordmark is used, and on a light theme the blue one.
            Image(
                painterResource(if (c.isDark) R.drawable.narea_wordmark_white else R.drawable.narea_wordmark_blue),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.height(24.dp),
            )
            // The inner row aligns its children to the bottom. The 3dp offset moves the label down
            // after layout without changing the row's measured height.
            Text(
                roleLabel,
                Modifier
                    .padding(start = 8.dp)
                    .offset(y = 3.dp),
                color = c.textMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
            )
        }
        // The weighted spacer takes up the leftover width, which pushes the refresh button to the
        // far end.
        Spacer(Modifier.weight(1f))

        // While refreshing is true, an infinite transition turns the icon from 0 to 360 degrees
        // every 900 ms at a steady speed. When refreshing turns false, the transition leaves
        // composition and the icon snaps back to 0. A later refresh starts the spin again from 0.
        val angle = if (refreshing) {
            rememberInfiniteTransition("refresh").animateFloat(
                0f,
                360f,
                infiniteRepeatable(tween(900, easing = LinearEasing)),
                label = "angle",
            ).value
        } else {
            0f
        }
        // The 44dp circle is clipped before clickable, so the ripple stays inside the circle.
        // onClickLabel names the click action for accessibility services.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(c.card)
                .border(1.dp, c.outline, CircleShape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = refreshLabel,
                    onClick = onRefresh,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The spin is applied only to the 22dp icon, so the button's background and border
            // stay still.
            Icon(
                painterResource(R.drawable.ic_refresh),
                contentDescription = refreshLabel,
                modifier = Modifier.size(22.dp).rotate(angle),
                tint = c.primary,
            )
        }
    }
}

/**
 * One bottom-bar tab: an icon inside a 56x30dp pill that is highlighted when active, an optional
 * count badge, and a single-line label that shrinks to fit.
 */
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
        // The pill gets its fill and its border only when active. The border is added through
        // then(), so an inactive tab has no border at all.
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
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = when {
                    // A badge takes priority over the active state. For example, an active tab
                    // with 3 pending items shows its icon in the threat colour, not the primary
                    // colour.
                    badgeCount > 0 -> LocalNareaColors.current.threat
                    active -> LocalNareaColors.current.primary
                    else -> LocalNareaColors.current.textMuted
                },
            )
            // A zero or negative count shows no badge. The badge sits in the pill's top-end
            // corner, moved 4dp left and 2dp up. It is 24dp wide for counts above 9, so two or
            // three characters fit, and 18dp otherwise.
            if (badgeCount > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset((-4).dp, (-2).dp)
                        .size(if (badgeCount > 9) 24.dp else 18.dp, 18.dp)
                        .background(LocalNareaColors.current.threat, RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 99 are capped and shown as "99+".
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
        // The font size is remembered per label. A new label starts again at 11sp, so it can grow
        // back after an earlier label was shrunk.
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
                    // Each overflowing layout lowers the size and causes another composition and
                    // layout pass. Starting at 11sp, it takes at most five steps to reach 8.5sp
                    // (11, 10.5, 10, 9.5, 9, 8.5), and at that point the condition is false.
                    fontSize = (fontSize.value - 0.5f).sp
                }
            },
        )
    }
}

// ───────────────────────── shared primitives ─────────────────────────

/** A badge: a coloured dot (or an icon) followed by the label. */
@Composable
fun StatusChip(
    text: String,
    tone: Tone,
    @DrawableRes icon: Int? = null,
    modifier: Modifier = Modifier,
) {
    // A corner size of 50 percent turns the row into a pill. The tone's soft colour fills it, and
    // the ink colour is used for the dot or icon and for the text.
    Row(
        modifier = modifier
            .background(tone.soft, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When an icon is given, it takes the place of the dot, with a slightly narrower gap after
        // it (5dp instead of 6dp).
        if (icon != null) {
            Icon(
                painterResource(icon),
                contentDescription = null,
                tint = tone.ink,
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(5.dp))
        } else {
            Box(
                modifier = Modifier.size(7.dp).background(tone.ink, CircleShape),
            )
            Spacer(Modifier.width(6.dp))
        }
        // Long chip text stays on one line and ends in an ellipsis.
        Text(
            text = text,
            color = tone.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A title in the theme's text colour at 16sp semibold. The caller sets spacing and placement
 * through the modifier.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = LocalNareaColors.current.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier,
    )
}

/**
 * The getter is composable because it reads a CompositionLocal. The when has no else branch, so it
 * must cover every Tone. Adding a Tone means adding a branch here and in soft.
 */
val Tone.ink: Color
    @Composable
    get() {
        val colors = LocalNareaColors.current
        return when (this) {
            Tone.CALM -> colors.secure
            Tone.ATTENTION -> colors.attentionText

            Tone.ACTION -> colors.threat
            Tone.NEUTRAL -> colors.textMuted
        }
    }

/**
 * Fill colour that goes with ink for the same tone. NEUTRAL uses the mist colour instead of a
 * tone-specific fill.
 */
val Tone.soft: Color
    @Composable
    get() {
        val colors = LocalNareaColors.current
        return when (this) {
            Tone.CALM -> colors.secureFill
            Tone.ATTENTION -> colors.attentionFill

            Tone.ACTION -> colors.threatFill
            Tone.NEUTRAL -> colors.mist
        }
    }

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
    // The scroll state is remembered, so the scroll position survives recomposition. Chips that do
    // not fit can be reached by scrolling sideways.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pair is (id, name), and the active chip is matched by id, not by name. If activeId
        // matches no id, no chip is highlighted. If two pairs share an id, both are highlighted.
        // onTap receives the id.
        names.forEach { (id, name) ->
            val active = id == activeId
            // Clipping comes before clickable, so the tap ripple stays inside the pill shape.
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
                // On the active chip's primary fill, the icon and text switch to onFill so they
                // stay readable.
                Icon(
                    painterResource(R.drawable.ic_shield), null,
                    modifier = Modifier.size(16.dp),
                    tint = if (active) LocalNareaColors.current.onFill else LocalNareaColors.current.primary,
                )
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
        // The add chip appears only when canAdd is true. It is outlined with no fill and uses the
        // muted colour, which sets it apart from the household chips.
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
  // The context is needed only to read the global animator duration scale.
  val ctx = LocalContext.current
  // A system animation scale of 0 means animations are switched off.
  val still = remember {
    // The setting is read once, on first composition. Changing it while the ring is on screen has
    // no effect until the ring is composed again. If the setting is missing, 1f is used, so only
    // an exact 0 freezes the ring.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
  }
  // t runs from 0 to 1 over 12000 ms and then restarts. It is added to each node's share of the
  // circle, so one full cycle is one full turn.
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
  // The box is 336dp tall, so ring is the smaller of the available width and 336dp. Positions are
  // scaled from a 300-unit design. For example, at 300dp wide the scale is 1 and the radius is
  // 116dp. At 400dp wide the ring is 336dp, the scale is 1.12 and the radius is about 130dp.
  BoxWithConstraints(Modifier.fillMaxWidth().height(336.dp), contentAlignment = Alignment.Center) {
    val ring = min(maxWidth, maxHeight)
    val scale = ring.value / 300f                                // viewBox 300
    val radius = (116f * scale).dp                               // nodes sit on the r=116 orbit
    // An empty list runs no iterations, so nodes.size is never used as a divisor when it is zero.
    // Each 12dp dot is centred by the box and then offset, so its centre lands on the orbit.
    nodes.forEachIndexed { index, node ->
      // Nodes are spread evenly and advance together with the clock.
      val turn = 2.0 * PI * (index.toDouble() / nodes.size + t)
      Box(
        Modifier
          .offset(radius * cos(turn).toFloat(), radius * sin(turn).toFloat())
          .size(12.dp)
          .background(if (node.family) nc.accent else careColor, CircleShape),
      )
    }
    // center() is composed after the dots, so it is drawn on top of them.
    center()
  }
  // The care legend is shown only when at least one care node exists.
  Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
    LegendDot(LocalNareaColors.current.accent, familyLegend)
    if (nodes.any { !it.family }) LegendDot(careColor, careLegend)
  }
  }
}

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
    // Sizes are turned into pixels because the Canvas and the IntOffset placement below both work
    // in pixels.
    val w = with(density) { maxWidth.toPx() }
    val h = with(density) { maxHeight.toPx() }
    // The orbit radius is the smaller of 34% of the width and 31% of the height. For example, in a
    // 1000x1000px box it is 310px.
    val radius = min(w * 0.34f, h * 0.31f)
    val famNodes = nodes.filter { it.family }
    val careNodes = nodes.filter { !it.family }
    // Compose's y axis points down. So the family arc is centred at -90 degrees (top) and the care
    // arc at 90 degrees (bottom).
    val famArc = kringArc(famNodes, -90.0)
    val careArc = kringArc(careNodes, 90.0)
    // Each node moves up to 3dp in and out along its radius, following a sine of the clock. Adding
    // i * 0.37 shifts each node's phase, so they do not move in step. Index i counts on from the
    // family nodes into the care nodes.
    val placed: List<Pair<KringNode, Offset>> = (famArc + careArc).mapIndexed { i, (node, angle) ->
        val phase = sin((clock + i * 0.37) * 2 * Math.PI) * with(density) { 3.dp.toPx() }
        val r = radius + phase
        // Offsets are relative to the centre and are used both for the spokes and for placing the
        // avatars.
        node to Offset((cos(angle) * r).toFloat(), (sin(angle) * r).toFloat())
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // First a faint filled disc at 16% alpha is drawn, then a 1dp outline at 55% alpha, both
        // with the same radius as the orbit.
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
        // A spoke runs from the centre to each node. Family spokes are solid. Care spokes are
        // dashed, 6dp on and 6dp off.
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

    // center() is backed by an 88dp disc in the background colour.
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(LocalNareaColors.current.background, CircleShape),
        contentAlignment = Alignment.Center,
    ) { center() }

    placed.forEach { (node, offset) ->
        val accent = if (node.family) LocalNareaColors.current.accentText else careColor
        // Nodes above the centre show their label above the avatar and are moved up by 17dp. All
        // other nodes show it below and are moved down, so the label points away from the centre.
        // A y of exactly 0 counts as the lower side.
        val topSide = offset.y < 0f
        val labelPx = with(density) { 17.dp.roundToPx() }

        Column(
            modifier = Modifier
                .offset {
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
            if (topSide) {
                Label()
                Spacer(Modifier.height(3.dp))
            }
            // The node marked isMe gets an avatar filled with the accent colour and onFill text.
            // Every other node gets a card fill with a 2dp accent ring.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(if (node.isMe) accent else LocalNareaColors.current.card, CircleShape)
                    .border(2.dp, accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The initial is the first character of the trimmed name, in upper case. A blank
                // name shows "?".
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

/** Size of the centre avatar on the Kring map. */
val KringCenterAvatar: Dp = 84.dp

/** Evenly spreads a group's members along an arc centred on [mid] degrees. */
private fun kringArc(group: List<KringNode>, mid: Double): List<Pair<KringNode, Double>> {
    // Up to 150 degrees is shared out among the group, with at most 52 degrees between neighbours.
    // For example, 2 nodes get 52 degrees (75 is capped) and 5 nodes get 30 degrees.
    // coerceAtLeast(1) keeps an empty group from dividing by zero.
    val step = minOf(52.0, 150.0 / group.size.coerceAtLeast(1))   // tighter spacing for bigger groups, capped
    // Each angle is mid + (i - (n - 1) / 2) * step, which keeps the group centred on mid. For
    // example, 3 nodes at mid -90 with a step of 50 get -140, -90 and -40 degrees. These are
    // converted to radians for cos and sin.
    return group.mapIndexed { i, n -> n to Math.toRadians(mid + (i - (group.size - 1) / 2.0) * step) }
}

/**
 * One legend entry: an 8dp coloured dot followed by a 12sp muted label.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).background(color, CircleShape))
        Text(label, color = LocalNareaColors.current.textMuted, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
    }
}
