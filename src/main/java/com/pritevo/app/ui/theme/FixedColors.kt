package com.pritevo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors fixed across light and dark mode — they are painted ART, not role.
 * These are constants by design, so they do NOT change between light and dark.
 */
object FixedColors {
    /** The in-scene call logo lockup plate — always light. */
    val logoPlate: Color = Color(0xFFFFFFFF)

    /**
     * Per-member GENERATIVE avatar disc palette. Initials sit on these fixed
     * discs. One canonical location — NOT recomputed per render.
     */
    val avatarDiscs: List<Color> = listOf(
        Color(0xFF1F5F8B),
        Color(0xFFE06A45),
        Color(0xFF2E7D32),
        Color(0xFF7B4FA0),
        Color(0xFFB7791F),
    )

    /** Avatar initial ink — over the generated disc, always white. */
    val avatarInitial: Color = Color(0xFFFFFFFF)

    /** SOS halo / badge red — fixed signal red. */
    val sosRed: Color = Color(0xFFB71C1C)

    /** Family Shield tri-state GREEN (clear). */
    val shieldGreen: Color = Color(0xFF126B35)

    /** Badge/dot text over a pinned disc — white in both modes. */
    val onPinned: Color = Color(0xFFFFFFFF)
}
