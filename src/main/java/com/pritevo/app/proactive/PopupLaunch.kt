package com.pritevo.app.proactive

/**
 * How the popup gets onto the screen.
 */
enum class PopupLaunch {
    /** The app is in the foreground - start the activity directly. */
    DIRECT_ACTIVITY,

    /** A full-screen notification that opens the popup. */
    FULL_SCREEN_INTENT,

    /** An overlay on top of whatever app is showing; needs the overlay permission. */
    OVERLAY_ACTIVITY,

    /** No route can show the popup. */
    NO_POPUP_POSSIBLE,
}
