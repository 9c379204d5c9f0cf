package com.pritevo.app.family.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.ui.theme.LocalNareaColors

// ───────────────────────── shared primitives ─────────────────────────

/** A badge: a coloured dot (or an icon) followed by the label. */
@Composable
fun StatusChip(
    text: String,
    tone: Tone,
    @DrawableRes icon: Int? = null,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) is 50 percent of the height, so the chip stays a pill at any text
    // size.
    Row(
        modifier = modifier
            .background(tone.soft, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (icon != null) {
            // No content description because the label beside it carries the meaning.
            Icon(
                painterResource(icon),
                contentDescription = null,
                tint = tone.ink,
                modifier = Modifier.size(14.dp),
            )
            // The 14dp icon gets a 5dp gap and the 7dp dot a 6dp gap.
            Spacer(Modifier.width(5.dp))
        } else {
            Box(
                modifier = Modifier.size(7.dp).background(tone.ink, CircleShape),
            )
            Spacer(Modifier.width(6.dp))
        }
        // One line with an ellipsis, so long labels never grow the chip taller.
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
 * Read only inside composition, since the colour comes from LocalNareaColors.current and follows
 * the active theme. The when must name every Tone, so adding a tone means updating both ink and
 * soft.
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
 * Background pair for ink; StatusChip draws ink on this fill.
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
