package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.proactive.DayPlanner
import com.pritevo.app.proactive.HostQuietWindows

/**
 * **Recording "host is up" in every layer.** A single truth-setter that updates:
 *  1. [ObservedWakeTime] — the observed wake time.
 *  2. [HostQuietWindows.closeWakeWindows] — closes the wake windows.
 *  3. [DayPlanner.planToday] — replans today.
 *  4. [MorningWellnessManager.recordHostIsUp] — records the wake with its source.
 */
object HostUpRecorder {

    /**
     * Record the wake. [source] labels where the signal came from. Best-effort: a failure in one
     * of the later layers never blocks the others.
     */
    suspend fun note(context: Context, source: String) {
        val appContext = context.applicationContext
        // This call is outside any try, so if it throws, the later layers are skipped and the
        // exception reaches the caller.
        ObservedWakeTime.record(appContext)
        try {
            // Each later layer has its own try, so a failure in one never stops the ones after it.
            HostQuietWindows.closeWakeWindows(appContext)
        } catch (_: Throwable) {}
        try {
            DayPlanner(appContext).planToday()
        } catch (_: Throwable) {}
        try {
            MorningWellnessManager(appContext).recordHostIsUp(source)
        } catch (_: Throwable) {}
    }
}
