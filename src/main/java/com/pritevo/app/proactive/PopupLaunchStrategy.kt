package com.pritevo.app.proactive

/** Chooses the popup route.
 *
 * Pure: every signal (foreground state, screen state, runtime grants) is read
 * by the caller and passed in.
 */
object PopupLaunchStrategy {
    fun choose(
        appInForeground: Boolean,
        screenInteractive: Boolean,
        canUseFullScreenIntent: Boolean,
        canDrawOverlays: Boolean,
    ): PopupLaunch = when {
        // A host in the app gets the popup started directly.
        appInForeground -> PopupLaunch.DIRECT_ACTIVITY
        // Screen on with the overlay permission: draw over the current app.
        screenInteractive && canDrawOverlays -> PopupLaunch.OVERLAY_ACTIVITY
        // If the screen is off or the overlay grant is missing, the full-screen intent is
        // preferred. The overlay is used only when that route is unavailable.
        canUseFullScreenIntent -> PopupLaunch.FULL_SCREEN_INTENT
        // Without a full-screen intent, the overlay is the last route left.
        canDrawOverlays -> PopupLaunch.OVERLAY_ACTIVITY
        else -> PopupLaunch.NO_POPUP_POSSIBLE
    }
}
