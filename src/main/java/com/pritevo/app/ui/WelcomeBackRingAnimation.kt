package com.pritevo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/** Ring animation: appears, expands, then fades out. */
internal suspend fun welcomeBackRingAnimation(
    ringAlpha: Animatable<Float, AnimationVector1D>,
    ringScale: Animatable<Float, AnimationVector1D>
) {
    // Quick flash to make ring appear, then expand and fade out
    ringAlpha.animateTo(0.9f, tween(150))
    // Runs after the flash, not alongside it: alpha holds 0.9 while scale grows, so the ring takes
    // 150 + 900 + 500 = 1550 ms.
    ringScale.animateTo(2.4f, tween(900, easing = LinearOutSlowInEasing))
    ringAlpha.animateTo(0f,   tween(500))
}
