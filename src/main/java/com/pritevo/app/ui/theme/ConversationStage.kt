package com.pritevo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed colors for the conversation stage. These do NOT change in dark mode —
 * the stage is a designed constant regardless of the system appearance setting.
 */
object ConversationStage {

    // ── Background ────────────────────────────────────────────────────────────
    /** 0xFF121824 — the conversation stage background. Fixed. */
    val background = Color(0xFF121824)

    /** 0xFFFFFFFF — state text, full white. */
    val text = Color(0xFFFFFFFF)

    /** 0xFFA0AEC0 — subtitle / hint text. */
    val subtitle = Color(0xFFA0AEC0)

    /** 0xFFD32F2F — close (×) button color. */
    val close = Color(0xFFD32F2F)

    // ── PortalOrb inner disc gradient stops (4 canonical states) ─────────────

    val listeningInner: Color = Color(0xFF00F2FE)
    val thinkingInner:  Color = Color(0xFFFFE066)
    /**
     * Same value as speakingTitle, so the speaking title matches the orb core.
     */
    val speakingInner:  Color = Color(0xFFC084FC)
    /**
     * Idle reuses the listening pair swapped (0xFF4FACFE inner, 0xFF00F2FE outer), so gradient
     * direction is what tells idle from listening.
     */
    val idleInner:      Color = Color(0xFF4FACFE)

    // ── PortalOrb outer ring gradient stops (4 canonical states) ─────────────

    val listeningOuter: Color = Color(0xFF4FACFE)
    val thinkingOuter:  Color = Color(0xFFF59E0B)
    val speakingOuter:  Color = Color(0xFF7E22CE)
    val idleOuter:      Color = Color(0xFF00F2FE)

    // ── PortalOrb ambient glow center (4 states; fixed in dark) ──────────────
    // Opaque color stops; any transparency is applied where they are drawn.

    val listeningGlow: Color = Color(0xFF4FACFE)
    val thinkingGlow:  Color = Color(0xFFFFB300)
    val speakingGlow:  Color = Color(0xFFA855F7)
    /**
     * Matches listeningGlow, so glow alone cannot distinguish idle from listening.
     */
    val idleGlow:      Color = Color(0xFF4FACFE)

    // ── PortalOrb title/subtitle text color (4 states) ───────────────────────

    val listeningTitle: Color = Color(0xFF38BDF8)
    val thinkingTitle:  Color = Color(0xFFFBBF24)
    val speakingTitle:  Color = Color(0xFFC084FC)
    /**
     * Matches listeningTitle; only the disc gradient order separates idle from listening.
     */
    val idleTitle:      Color = Color(0xFF38BDF8)
}
