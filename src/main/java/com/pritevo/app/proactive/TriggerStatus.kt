/*
 * Enumerates the six statuses a trigger can have, from pending through delivered or expired.
 */
package com.pritevo.app.proactive

enum class TriggerStatus {
    PENDING,
    ELIGIBLE,
    SUPPRESSED,
    DEFERRED,
    DELIVERED,
    EXPIRED,
}
