package com.pritevo.app.medication

/**
 * The fixed human routines a dose can be anchored to.
 */
enum class Moment {
    /**
     * Keep this order: ordinal and compareTo follow declaration order.
     */
    MORNING,
    NOON,
    EVENING,
    NIGHT,
}
