/*
 * Records why the voice check could not run, both as a short code with a timestamp in shared
 * preferences and as a decision-log line written at most once per reason per day. Only the three
 * known reasons map to codes. lastCode returns the stored code only while it is under seven days
 * old. Failures while reading or writing preferences are swallowed by runCatching.
 */
package com.pritevo.app.voice

import android.content.Context
import com.pritevo.app.debuglog.DecisionLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object VoiceCheckStatus {

    const val NO_ENCODER = "stemmodel niet geladen"
    const val NO_PRINT = "geen stemafdruk op dit toestel"
    const val EMBED_FAILED = "stemmodel gaf geen uitkomst"

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val FRESH_MS = 7L * 24 * 60 * 60 * 1000

    private const val PREFS = "narea_voice_check_status"
    private const val LAST_CODE = "last_code"
    private const val LAST_AT = "last_at"

    fun line(reason: String, detail: String? = null): String {
        val extra = detail?.let { " ($it)" }.orEmpty()
        return "stemcontrole kan niet: $reason$extra; elke stem telt nu als de host"
    }

    fun shouldReport(lastReportedDay: String?, today: String): Boolean =
        lastReportedDay != today

    fun codeOf(reason: String): String? = when (reason) {
        NO_ENCODER -> "no_encoder"
        NO_PRINT -> "no_print"
        EMBED_FAILED -> "embed_failed"
        else -> null
    }

    fun freshCode(code: String?, atMs: Long, nowMs: Long): String? =
        if (code != null && nowMs - atMs < FRESH_MS) code else null

    fun lastCode(context: Context, nowMs: Long = System.currentTimeMillis()): String? = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        freshCode(prefs.getString(LAST_CODE, null), prefs.getLong(LAST_AT, 0L), nowMs)
    }.getOrNull()

    fun report(context: Context, reason: String, detail: String? = null) {
        runCatching {
            // The day key uses the device's default time zone, so the same reason can be logged
            // again after local midnight.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val code = codeOf(reason)
            // Unknown reasons are still logged daily but leave the stored code untouched.
            if (code != null) {
                prefs.edit()
                    .putString(LAST_CODE, code)
                    .putLong(LAST_AT, System.currentTimeMillis())
                    .apply()
            }
            // Each reason is logged at most once per day
            val last = prefs.getString(reason, null)
            if (!shouldReport(last, today)) return
            prefs.edit().putString(reason, today).apply()
            DecisionLog.record(context, line(reason, detail))
        }
    }
}
