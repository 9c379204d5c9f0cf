package com.pritevo.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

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

/** Akzent der hellen Palette. */
private val LightBlue = Color(0xFF1C5879)

/** Helle Palette. */
val LightNarea = NareaColors(
    Color(0xFFF3F6FA),
    Color(0xFFFFFFFF),
    Color(0xFFD1D8DC),
    Color(0xFFD7E0E8),
    Color(0xFF0E1726),
    Color(0xFF545D6A),
    LightBlue,
    Color(0xFFE06A45),
    Color(0xFFB15437),
    Color(0xFF126B35),
    Color(0xFFB71C1C),
    Color(0xFFFFEDD5),
    Color(0xFF9A3412),
    LightBlue.copy(alpha = 0.2f),
    LightBlue.copy(alpha = 0.45f),
    Color(0xFFB9C1C6),
    Color(0xFF4B5563),
    Color(0xFFDCFCE7),
    Color(0xFFFCE4E2),
    Color(0xFFE8F0F4),
    Color(0xFF89BCD5),
    Color(0xFFD97706),
    Color(0xFFFFFFFF),
    Color(0x33000000),
    Color(0xFFDCEAF2),
    Color(0xFFDFF3E3),
    Color(0xFFDCEBFA),
    Color(0xFFFBF0D2),
    false,
)

/** Akzent der dunklen Palette. */
private val DarkBlue = Color(0xFF7DBBDF)

/** Dunkle Palette. */
val DarkNarea = NareaColors(
    Color(0xFF0F1720),
    Color(0xFF18222D),
    Color(0xFF222E3B),
    Color(0xFF33414F),
    Color(0xFFE8EEF3),
    Color(0xFF9DA9B5),
    DarkBlue,
    Color(0xFFF08A68),
    Color(0xFFF08A68),
    Color(0xFF4CC786),
    Color(0xFFF27A7A),
    Color(0xFF3A2614),
    Color(0xFFF7B77A),
    DarkBlue.copy(alpha = 0.22f),
    DarkBlue.copy(alpha = 0.5f),
    Color(0xFF3A4856),
    Color(0xFF9DA9B5),
    Color(0xFF163824),
    Color(0xFF3B1D1F),
    Color(0xFF1E2935),
    Color(0xFF5B8FAE),
    Color(0xFFF5A524),
    Color(0xFF0F1720),
    Color(0x40FFFFFF),
    // Der halbtransparente Akzent, deckend über die Fläche gelegt.
    DarkBlue.copy(alpha = 0.22f).compositeOver(Color(0xFF18222D)),
    Color(0xFF163824),
    Color(0xFF172D42),
    Color(0xFF33290F),
    true,
)

/** Die aktuelle Palette in der Composition; ohne Provider die helle. */
val LocalNareaColors: ProvidableCompositionLocal<NareaColors> = compositionLocalOf { LightNarea }
