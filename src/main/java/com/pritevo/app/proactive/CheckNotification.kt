package com.pritevo.app.proactive

import android.content.Context

import androidx.core.app.NotificationManagerCompat

/**
 * Teardown policy for a check's notification.
 */
object CheckNotification {

    /** Trigger states after which no check may keep a notification. */
    val RETIRED = setOf(
        TriggerStatus.EXPIRED,
        TriggerStatus.SUPPRESSED,
    )

    fun mayStayAfterPopup(sourceType: TriggerSourceType?): Boolean =
        sourceType == TriggerSourceType.MEDICATION  // repeated gentle nudge: one persistent cue

    /**
     * Cancels the notification posted under the trigger's id; any failure is ignored.
     */
    fun cancel(context: Context, triggerId: String) {
        // The id is the trigger id's hashCode, so posting must use the same id; two trigger ids
        // can hash alike.
        runCatching { NotificationManagerCompat.from(context.applicationContext).cancel(triggerId.hashCode()) }
    }
}
