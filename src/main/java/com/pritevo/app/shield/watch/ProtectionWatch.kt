package com.pritevo.app.shield.watch

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.role.HostOnly
import com.pritevo.app.shield.CallScreeningAsk
import com.pritevo.app.shield.NotificationShieldService
import com.pritevo.app.shield.ShieldHealth
import com.pritevo.app.shield.canonicalLabel
import com.pritevo.app.util.BatteryOptimization

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the live state of every watched protection, runs [ProtectionRules.evaluate], persists the
 * memory and reports the result to the backend. Checks run only where [HostOnly] allows them.
 */
object ProtectionWatch {

    private const val TAG = "ProtectionWatch"
    private const val PREFS = "protection_watch"
    private const val KEY_EVER_ON = "ever_on"
    private const val KEY_OFF_SINCE = "off_since"
    private const val KEY_OFF_CAUSE = "off_cause"
    private const val KEY_FINGERPRINT = "fingerprint"
    private const val KEY_FP_CHANGED_AT = "fingerprint_changed_at"
    private const val KEY_LAST_WIRE = "last_wire"
    private const val KEY_LAST_SCREEN_ON_CHECK = "last_screen_on_check"
    private const val KEY_LAST_REPORT_AT = "last_report_at"

    /** Interval after which an unchanged snapshot is reported again. */
    const val REPORT_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /** Minimum gap between checks triggered by screen-on. */
    const val SCREEN_ON_MIN_GAP_MS = 15 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Reads the live state of every watched protection. Devices without the call-screening role
     * report [Protection.CALL_SCREENING] as [Live.NOT_APPLICABLE]. */
    fun readLive(context: Context): Map<Protection, Live> = mapOf(
        Protection.NOTIFICATION_ACCESS to liveOf(NotificationShieldService.isEnabled(context)),
        Protection.CALL_SCREENING to when {
            !CallScreeningAsk.isRoleAvailable(context) -> Live.NOT_APPLICABLE
            else -> liveOf(CallScreeningAsk.isRoleHeld(context))
        },
        Protection.CALENDAR to liveOf(CalendarSync.isGranted(context)),
        Protection.CONTACTS to liveOf(ContactsLookup.isGranted(context)),
        Protection.BATTERY to liveOf(BatteryOptimization.isIgnoring(context)),
    )

    private fun liveOf(on: Boolean) = if (on) Live.ON else Live.OFF

    // --- persisted memory: flat `key:value` strings in own prefs. Entries with an unknown key or an
    // unreadable value are dropped. ---

    private fun <V : Any> decode(s: String?, value: (String) -> V?): Map<Protection, V> {
        if (s.isNullOrEmpty()) return emptyMap()
        val out = mutableMapOf<Protection, V>()
        s.split(",").forEach { part ->
            val i = part.indexOf(':')
            if (i < 0) return@forEach
            val p = Protection.values().firstOrNull { it.key == part.substring(0, i) } ?: return@forEach
            // The value starts after the first colon, so values may contain colons. When a key
            // repeats, the later entry wins.
            out[p] = value(part.substring(i + 1)) ?: return@forEach
        }
        return out
    }

    private fun <V> encode(m: Map<Protection, V>, value: (V) -> String): String =
        m.entries.joinToString(",") { (p, v) -> "${p.key}:${value(v)}" }

    fun load(prefs: SharedPreferences): ProtectionMemory {
        // mapNotNull drops any key no Protection matches, including the pieces of a missing or
        // empty string.
        val everOn = prefs.getString(KEY_EVER_ON, null).orEmpty()
            .split(",").mapNotNull { k -> Protection.values().firstOrNull { it.key == k } }.toSet()
        return ProtectionMemory(
            everOn = everOn,
            offSince = decode(prefs.getString(KEY_OFF_SINCE, null)) { it.toLongOrNull() },
            offCause = decode(prefs.getString(KEY_OFF_CAUSE, null)) { c -> OffCause.values().firstOrNull { it.key == c } },
            fingerprint = prefs.getString(KEY_FINGERPRINT, null),
            fingerprintChangedAt = if (prefs.contains(KEY_FP_CHANGED_AT)) prefs.getLong(KEY_FP_CHANGED_AT, 0) else null,
        )
    }

    fun save(prefs: SharedPreferences, m: ProtectionMemory) {
        val ed = prefs.edit()
            .putString(KEY_EVER_ON, m.everOn.joinToString(",") { it.key })
            .putString(KEY_OFF_SINCE, encode(m.offSince) { it.toString() })
            .putString(KEY_OFF_CAUSE, encode(m.offCause) { it.key })
            .putString(KEY_FINGERPRINT, m.fingerprint)
        // A null value removes the key, so load returns null again instead of 0.
        m.fingerprintChangedAt?.let { ed.putLong(KEY_FP_CHANGED_AT, it) } ?: ed.remove(KEY_FP_CHANGED_AT)
        ed.apply()
    }

    /**
     * Null means no snapshot was ever saved, which shouldReport treats as due. A stored empty
     * string decodes to an empty map, not null.
     */
    fun loadWire(prefs: SharedPreferences): Map<Protection, Wire>? =
        prefs.getString(KEY_LAST_WIRE, null)?.let { decode(it) { c -> Wire.values().firstOrNull { w -> w.key == c } } }

    fun saveWire(prefs: SharedPreferences, wire: Map<Protection, Wire>) {
        prefs.edit().putString(KEY_LAST_WIRE, encode(wire) { it.key }).apply()
    }

    /**
     * Should this check write to the backend? Yes when there is no previous snapshot, when the
     * snapshot changed, or once [REPORT_INTERVAL_MS] has passed since the last report.
     */
    fun shouldReport(
        prev: Map<Protection, Wire>?,
        now: Map<Protection, Wire>,
        lastReportAt: Long,
        nowMs: Long,
    ): Boolean = prev == null || prev != now || nowMs - lastReportAt >= REPORT_INTERVAL_MS

    /** The protections fallen right now, from an evaluate whose memory is neither saved nor
     * reported. */
    fun fallenNow(context: Context): Set<Protection> {
        // evaluate's memory is discarded here, so calling this leaves the stored memory unchanged.
        val p = prefs(context)
        return ProtectionRules.evaluate(
            readLive(context), load(p), Build.FINGERPRINT, System.currentTimeMillis(),
        ).fallen
    }

    /**
     * Runs one protection check: evaluate, persist and report when due. Returns the verdict, or null
     * when [HostOnly] disallows the check or on error.
     */
    suspend fun check(context: Context, trigger: String, force: Boolean = false): ProtectionVerdict? {
        val app = context.applicationContext
        try {
            // This runs before scheduling, so a disallowed device never keeps the periodic worker
            // scheduled.
            if (!HostOnly.allows(app)) return null
            // Keep the periodic worker scheduled; a scheduling failure is ignored.
            try {
                ProtectionCheckWorker.schedule(app)
            } catch (_: Throwable) {}
            val prefs = prefs(app)
            val now = System.currentTimeMillis()
            val verdict = ProtectionRules.evaluate(readLive(app), load(prefs), Build.FINGERPRINT, now)
            // Memory is saved before reporting, so a failed or skipped report never loses
            // offSince, offCause or the fingerprint state.
            save(prefs, verdict.memory)
            report(app, prefs, verdict, now, force)
            Log.i(TAG, "check($trigger): " + verdict.wire.entries.joinToString { "${it.key.key}=${it.value.key}" })
            return verdict
        } catch (c: CancellationException) {
            throw c // don't swallow coroutine cancellation — let structured concurrency unwind
        } catch (t: Throwable) {
            Log.w(TAG, "check($trigger) failed: ${t.javaClass.simpleName}")
            return null
        }
    }

    /** Writes the signal to the backend when due, then records the snapshot and the report time.
     * A failed write isn't recorded, so it is retried on the next check. */
    private suspend fun report(
        app: Context,
        prefs: SharedPreferences,
        verdict: ProtectionVerdict,
        now: Long,
        force: Boolean,
    ) {
        val hid = HouseholdSession.householdId(app) ?: return // no household yet — nothing to report
        // With no report recorded, the default 0 makes the interval test pass on its own.
        val lastReportAt = prefs.getLong(KEY_LAST_REPORT_AT, 0)
        // A forced check always reports; otherwise shouldReport decides.
        if (!force && !shouldReport(loadWire(prefs), verdict.wire, lastReportAt, now)) return
        val active = NotificationShieldService.isEnabled(app)
        val channels =
            if (active) NotificationShieldService.MONITORED_CHANNELS.map { it.canonicalLabel() } else emptyList()
        // A lastNotificationAt of 0 or below is sent as null.
        val lastSeenAt = ShieldHealth.snapshot(app).lastNotificationAt.takeIf { it > 0 }

        // Causes are sent only for protections reported OFF that have a recorded cause. Others are
        // omitted from offCauses.
        val pending = verdict.wire.filterValues { it == Wire.OFF }.keys
        val protections = verdict.wire.entries.associate { it.key.key to it.value.key }
        val offCauses = pending.mapNotNull { p -> verdict.memory.offCause[p]?.let { p.key to it.key } }.toMap()
        NareaApi().also { it.deviceToken = HouseholdSession.deviceToken(app) }
            .reportShieldStatus(
                hid, active, channels, lastSeenAt,
                protections, offCauses, now,
            )
        // The snapshot and report time are recorded only after reportShieldStatus returns. If it
        // throws, check logs and returns null, but the memory saved before reporting is kept.
        saveWire(prefs, verdict.wire)
        prefs.edit().putLong(KEY_LAST_REPORT_AT, now).apply()
    }

    /** Fire-and-forget check on the IO dispatcher. */
    fun checkAsync(context: Context, trigger: String) {
        val app = context.applicationContext
        // Each call gets a new scope that nothing cancels. check catches its own failures, so
        // nothing escapes the launch.
        CoroutineScope(Dispatchers.IO).launch { check(app, trigger) }
    }

    /**
     * Runs a check on screen-on, throttled by [SCREEN_ON_MIN_GAP_MS] so a burst of unlocks
     * triggers at most one check per gap.
     */
    fun onScreenOn(context: Context) {
        val app = context.applicationContext
        // This is tested before stamping, so a disallowed device never consumes the throttle
        // window.
        if (!HostOnly.allows(app)) return
        val p = prefs(app)
        val now = System.currentTimeMillis()
        // The default 0 lets the first screen-on through. If the clock moves back, the difference
        // goes negative and checks stay blocked until the clock passes the stored time plus
        // 900,000 ms.
        if (now - p.getLong(KEY_LAST_SCREEN_ON_CHECK, 0) < SCREEN_ON_MIN_GAP_MS) return
        // The throttle time is stamped before the check is launched, so a check that fails or
        // returns null still counts against the gap.
        p.edit().putLong(KEY_LAST_SCREEN_ON_CHECK, now).apply()
        checkAsync(app, "screen_on")
    }
}
