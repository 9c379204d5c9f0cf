package com.pritevo.app.agenda

import android.content.Context
import android.util.Log
import com.pritevo.app.memory.CommitmentState

/**
 * Marks open commitments that are well past their deadline as
 * **[CommitmentState.EXPIRED]**. Commitments without a deadline (`dueAt == null`) are never
 * closed automatically.
 *
 * Only transitions commitments that are past the deadline; calling it again does nothing more.
 */
object CommitmentExpirySweeper {

    private const val TAG = "CommitmentExpiry"

    /** How long after its deadline a commitment may stay open before it counts as expired (6 hours). */
    const val GRACE_MS: Long = 6 * 60 * 60 * 1000L

    /**
     * `true` if the commitment has a deadline and [now] is more than [GRACE_MS] past it.
     * Pure (no side effects).
     */
    fun isExpired(dueAt: Long?, now: Long): Boolean =
        dueAt != null && now - dueAt > GRACE_MS

    /**
     * Flags every overdue open commitment on the device as expired. Returns the number
     * transitioned.
     */
    suspend fun sweep(context: Context, now: Long = System.currentTimeMillis()): Int {
        val dao = NareaDatabase.get(context.applicationContext).commitmentDao()
        var expired = 0
        // The grace check is strict. With dueAt at 12:00, now at 18:00 exactly stays open, and one
        // millisecond later it expires.
        for (commitment in dao.openOnes()) {
            // Only a deadline (non-null dueAt) that passed more than the grace period ago counts.
            if (!isExpired(commitment.dueAt, now)) continue
            dao.updateState(commitment.id, CommitmentState.EXPIRED, null)
            expired++
        }
        // Logs only when something changed, so a sweep with nothing to expire stays silent.
        if (expired > 0) Log.i(TAG, "expired $expired past-due commitment(s)")
        return expired
    }
}
