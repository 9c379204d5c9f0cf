package com.pritevo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic Narea color roles. Components bind the ROLES, never a hex.
 */
data class NareaColors(
    val background: Color,
    val card: Color,
    val cardUpcoming: Color,
    val outline: Color,
    val text: Color,
    val textMuted: Color,
    val primary: Color,
    val accent: Color,
    val accentText: Color,
    val secure: Color,
    val threat: Color,
    val attentionFill: Color,
    val attentionText: Color,
    val selectionFill: Color,
    val selectionBorder: Color,
    val upcomingBorder: Color,
    val mutedOnUpcoming: Color,
    val secureFill: Color,
    val threatFill: Color,
    val mist: Color,
    val sky: Color,
    val warning: Color,
    val onFill: Color,
    val scrim: Color,
    val primaryContainer: Color,
    /**
     * Ambient tint roles — call state cues for the speaking/listening/thinking
     * distinction.
     */
    val ambientSpeaking: Color,
    val ambientListening: Color,
    val ambientThinking: Color,
    /** True when this set was produced for dark mode. */
    val isDark: Boolean,
)
