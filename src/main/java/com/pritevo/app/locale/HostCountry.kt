package com.pritevo.app.locale

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager

/**
 * The host's country, as an ISO-3166 alpha-2 code (e.g. "BE", "DE"). Tries the SIM country first,
 * then the network country, then the device region as a last resort. Returns null if none
 * resolves to a two-letter code.
 */
object HostCountry {
    fun get(context: Context): String? {
        val tm = runCatching { context.getSystemService(TelephonyManager::class.java) }.getOrNull()
        // Each lookup sits in runCatching, so a missing TelephonyManager or a throwing getter
        // falls through to the next source instead of failing.
        return normalize(runCatching { tm?.simCountryIso }.getOrNull())
            ?: normalize(runCatching { tm?.networkCountryIso }.getOrNull())
            ?: normalize(runCatching { Resources.getSystem().configuration.locales[0].country }.getOrNull())
    }

    internal fun normalize(raw: String?): String? {
        val code = raw?.trim()?.uppercase() ?: return null
        // Blank or non-letter values, such as a numeric region like "419", return null so the
        // chain continues.
        return if (code.length == 2 && code.all { it in 'A'..'Z' }) code else null
    }
}
