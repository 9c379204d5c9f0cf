/*
 * Holds composable lambdas for the voice message screen's buttons, list header, empty notice and
 * situation field. Each is a val in an object, so it is built once and the same instance is passed
 * on every recomposition. Strings and colors are still read when a lambda runs, so locale or theme
 * changes show.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

internal object VoiceMessageScreenSingletons {
    /**
     * The RowScope receiver matches row-shaped content slots, and the color is read from
     * LocalNareaColors at composition time.
     */
    val backButton: @Composable RowScope.() -> Unit = {
        val colors = LocalNareaColors.current
        Text(stringResource(R.string.voice_back_button), color = colors.primary)
    }
    val stopButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.voice_stop_button))
    }
    val playButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.voice_play_button))
    }
    val retryButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.voice_retry_button))
    }
    /**
     * LazyItemScope receivers let these two be passed directly as item content of a lazy list.
     */
    val circleTitle: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.voice_circle_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
    val emptyNotice: @Composable LazyItemScope.() -> Unit = {
        val colors = LocalNareaColors.current
        Text(stringResource(R.string.voice_empty_notice), fontSize = 13.sp, color = colors.textMuted)
    }
    val rowPlayButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.voice_row_play_button)) }
    /**
     * Shows the delete label in the theme's threat color.
     */
    val rowDeleteButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.voice_row_delete_button), color = LocalNareaColors.current.threat)
    }
    /**
     * These two take no receiver, so they fit slots typed as a plain composable function.
     */
    val situationOtherLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.voice_situation_other_label))
    }
    val situationPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.voice_situation_placeholder))
    }
}
