package com.pritevo.app.family.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

// Header of the family screen: logo, wordmark, role label and a refresh button
// that spins while a refresh runs.
@Composable
fun FamilyHeader(
    roleLabel: String,
    refreshing: Boolean,
    refreshLabel: String,
    onRefresh: () -> Unit,
) {
    val c = LocalNareaColors.current

    Row(
        Modifier
            .fillMaxWidth()
            .background(c.background)
            .padding(start = 18.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo has no description because the wordmark beside it already announces the app
        // name.
        Image(
            painterResource(R.drawable.ic_narea_logo),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
        )
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.Bottom) {
            Image(
                painterResource(if (c.isDark) R.drawable.narea_wordmark_white else R.drawable.narea_wordmark_blue),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.height(24.dp),
            )
            // The offset shifts the label down 3 dp when drawn without changing the size of the
            // Row.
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
        // This takes all the leftover width, pushing the refresh button to the end.
        Spacer(Modifier.weight(1f))

        // The transition is only composed while refreshing. When refreshing ends it leaves
        // composition and the icon snaps back to 0, and each new refresh starts the spin again
        // from 0.
        val angle = if (refreshing) {
            // Linear easing from 0 to 360 over 900 ms gives one full turn every 0.9 s at constant
            // speed, so the jump from 360 back to 0 is invisible.
            rememberInfiniteTransition("refresh").animateFloat(
                0f,
                360f,
                infiniteRepeatable(tween(900, easing = LinearEasing)),
                label = "angle",
            ).value
        } else {
            0f
        }
        // The clip comes before the background and clickable, so the fill and the ripple stay
        // inside the circle.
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
            Icon(
                painterResource(R.drawable.ic_refresh),
                contentDescription = refreshLabel,
                modifier = Modifier.size(22.dp).rotate(angle),
                tint = c.primary,
            )
        }
    }
}
