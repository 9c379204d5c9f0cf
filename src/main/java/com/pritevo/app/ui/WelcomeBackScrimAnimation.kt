package com.pritevo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Phase 1: Full black scrim fades in, holds, then fades out. */
internal suspend fun welcomeBackScrimAnimation(scrimAlpha: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until it finishes, so the phase runs 200 + 650 + 400 = 1250 ms.
    scrimAlpha.animateTo(1f, tween(200))
    delay(650) // ← black stays here
    scrimAlpha.animateTo(0f, tween(400))
}
