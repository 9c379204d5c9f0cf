package com.pritevo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Badge does its bounce: overshoot, settle back, then rest at full size. */
internal suspend fun welcomeBackBadgeScaleAnimation(badgeScale: Animatable<Float, AnimationVector1D>) {
    // Steps run back to back, 350 + 200 + 150 = 700 ms, ending exactly at scale 1.
    badgeScale.animateTo(1.12f, tween(350, easing = FastOutSlowInEasing))
    badgeScale.animateTo(0.97f,  tween(200))
    badgeScale.animateTo(1.0f,   tween(150))
}
