package com.pritevo.app.shield.watch

/**
 * The protections we watch. [essential] marks the ones whose loss is always
 * reported, as opposed to an optional feature that only counts once it has
 * been seen ON.
 */
enum class Protection(val key: String, val essential: Boolean) {
    /**
     * Declaration order fixes the order of entries in every verdict's wire map.
     */
    NOTIFICATION_ACCESS("notification_access", essential = true),
    CALL_SCREENING("call_screening", essential = false),
    CALENDAR("calendar", essential = false),
    CONTACTS("contacts", essential = false),
    BATTERY("battery", essential = true),
}
