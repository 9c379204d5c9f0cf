/*
 * Fades a badge in by animating the given alpha value to full opacity.
 */
package com.pritevo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Badge fades in WITHOUT any scale. */
internal suspend fun welcomeBackBadgeAlphaAnimation(badgeAlpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until the 250 ms tween reaches 1f or is cancelled, so the caller resumes only once
    // the fade has stopped.
    badgeAlpha.animateTo(1f, tween(250))
}
