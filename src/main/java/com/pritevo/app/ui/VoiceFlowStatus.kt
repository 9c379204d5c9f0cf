package com.pritevo.app.ui

import androidx.compose.ui.graphics.Color
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.ui.theme.NareaColors

/**
 * The phase of a spoken check-in in the popup: Narea speaks, listens or thinks. The popup shows
 * [label] and tints its background with [ambient].
 */
enum class VoiceFlowStatus(private val nl: String, private val en: String) {
    SPEAKING("Narea praat", "Narea is speaking"),
    LISTENING("Ik luister", "I am listening"),
    THINKING("Even denken", "Thinking"),
    ;

    /** The status line, in the host language. */
    val label: String get() = HostLanguage.pick(nl, en)

    /** The background tint for this phase. */
    fun ambient(colors: NareaColors): Color = when (this) {
        SPEAKING -> colors.ambientSpeaking
        LISTENING -> colors.ambientListening
        THINKING -> colors.ambientThinking
    }

    /** The text colour on [ambient]. */
    fun contentColor(colors: NareaColors): Color = colors.text
}
