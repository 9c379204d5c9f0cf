/*
 * Delays recording each key until an undo period has passed. start registers the key with the
 * IntakeUndoWindow, publishes the pending set and launches a timer coroutine; undo cancels that
 * timer. The window decides whether start, commit and undo succeed, so the timer and undo act on a
 * key only when the window allows it. Start, undo and the timers all use the timers map, which is
 * guarded by its own lock.
 */
package com.pritevo.app.medication

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds intakes back for an undo window and records them once the window has passed.
 * A single shared instance is available through [get].
 */
class IntakeUndoCoordinator<K : Any>(
    private val scope: CoroutineScope,
    private val window: IntakeUndoWindow<K> = IntakeUndoWindow(),
    private val isCovered: suspend (K) -> Boolean,
    private val record: suspend (K) -> Boolean,
) {
    /**
     * Reset from window.pendingIds() after every start, commit and undo, so observers see the
     * window's current keys.
     */
    private val _pending = MutableStateFlow<Set<K>>(emptySet())
    val pending: StateFlow<Set<K>> = _pending
    val windowMs: Long get() = window.windowMs

    /**
     * Holds one timer job per pending key.
     */
    private val timers = HashMap<K, Job>()

    fun start(
        medicationId: K,
        beforeRecord: suspend () -> Unit = {},
        onCommitted: suspend (Boolean) -> Unit = {},
        onAlreadyCovered: suspend () -> Unit = {},
        delayMs: Long = window.windowMs,
    ): Boolean {
        val ok = window.start(medicationId, System.currentTimeMillis())
        // When the window rejects the key, no timer is launched.
        if (!ok) return false
        _pending.value = window.pendingIds()
        // The lock is held while launching, so with a zero delay the coroutine's own removal waits
        // until the job has been stored.
        synchronized(timers) {
            timers[medicationId] = scope.launch {
                // A delay of zero or less commits at once.
                if (delayMs > 0) delay(delayMs)
                if (!window.commit(medicationId)) return@launch
                synchronized(timers) { timers.remove(medicationId) }
                _pending.value = window.pendingIds()
                // Failures in callbacks or storage are swallowed so the commit always runs to the end.
                runCatching { beforeRecord() }
                // A failing coverage check counts as not covered, so recording is still tried.
                val covered = runCatching { isCovered(medicationId) }.getOrDefault(false)
                val shouldRecord = IntakeUndoWindow.shouldRecordAtCommit(covered)
                if (!shouldRecord) {
                    runCatching { onAlreadyCovered() }
                }
                // False both when recording is skipped and when it throws.
                val result = if (shouldRecord) runCatching { record(medicationId) }.getOrDefault(false) else false
                runCatching { onCommitted(result) }
            }
        }
        return true
    }

    fun undo(medicationId: K): Boolean {
        val ok = window.undo(medicationId)
        if (!ok) return false
        // The job is removed under the lock but cancelled outside it.
        synchronized(timers) { timers.remove(medicationId) }?.cancel()
        _pending.value = window.pendingIds()
        return true
    }

    companion object {
        @Volatile private var instance: IntakeUndoCoordinator<DoseKey>? = null

        /**
         * Double-checked creation. SupervisorJob keeps one failed timer from cancelling the
         * others.
         */
        fun get(context: Context): IntakeUndoCoordinator<DoseKey> {
            val existing = instance
            if (existing != null) return existing
            synchronized(this) {
                val again = instance
                if (again != null) return again
                val app = context.applicationContext
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                // A dose counts as recorded only when the recorder returns IntakeResult.Recorded.
                return IntakeUndoCoordinator<DoseKey>(
                    scope = scope,
                    isCovered = { dose -> MedicationCoverage.isDoseCovered(app, dose) },
                    record = { dose ->
                        MedicationTakenRecorder
                            .recordDose(app, dose.medicationId, slot = dose.slot, date = dose.date)
                            .let { it is IntakeResult.Recorded }
                    },
                ).also { instance = it }
            }
        }
    }
}
