package com.pritevo.app.proactive

/**
 * Ways a follow-up chain can close.
 */
enum class FollowUpEnd {
    /**
     * Declaration order fixes ordinals; add new endings after CRISIS_DONE.
     */
    SILENT,
    STOPPED,
    ACKNOWLEDGED,
    TO_CHAT,
    CRISIS_DONE,
}
