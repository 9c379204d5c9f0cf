package com.pritevo.app.health

import android.content.Context
import android.util.Log
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.net.NareaApi
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pushes the day-keyed pending steps + today's running total to the server.
 * A plausible day leaves `pending` only once it was sent without a transport
 * error.
 *
 * Reference points are taken at noon of the day, so DST never shifts the date.
 */
object StepSync {

    /** Upload ceiling per day-total. */
    const val MAX_STEPS_PER_DAY = 100_000

    /** Epoch ms belonging to [day] — noon, so DST-proof. */
    fun dayEpoch(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Long =
        day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    /** Whether a total is plausible enough to upload. */
    fun plausible(steps: Int): Boolean = steps in 0..MAX_STEPS_PER_DAY

    /** One sync pass. */
    suspend fun sync(context: Context, api: NareaApi, householdId: String) {
        // Nothing leaves the device without an active consent.
        if (!HealthConsent.allowsHealth(context)) return
        val prefs = context.applicationContext
            .getSharedPreferences("steps", Context.MODE_PRIVATE)

        // Days already closed.
        for ((day, steps) in StepDayStore.pending(prefs)) {
            if (!plausible(steps)) {
                // Implausible — don't upload, don't keep retrying: drop it.
                Log.w("StepSync", "dag $day met $steps stappen overgeslagen (onmogelijk totaal)")
                // Marked sent so an impossible total is dropped instead of retried every pass.
                StepDayStore.markSent(prefs, day)
                continue
            }
            api.syncSteps(householdId, dayEpoch(day), steps)
            // Reached only if syncSteps returned normally; an exception ends the pass and leaves
            // this day pending.
            StepDayStore.markSent(prefs, day)
        }

        // Today's running total, if it is still today.
        val state = StepDayStore.load(prefs)
        val today = LocalDate.now()
        // A stored day other than today means no reading yet today, so its total is not sent under
        // today's date.
        if (state.day != today) return
        if (!plausible(state.steps)) return
        // Today's total is never marked sent, so each pass resends the latest value.
        api.syncSteps(householdId, dayEpoch(today), state.steps)
    }

}
