package com.pritevo.app.safety

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.pritevo.app.R
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.EmergencyLocationBody
import com.pritevo.app.net.NareaApi
import com.pritevo.app.presence.HomeNetwork
import com.pritevo.app.presence.PresenceTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shares the companion's location with the household for an emergency request.
 *
 * Positions are read only while our process is in the foreground, and the update stream is
 * bounded by [SHARING_WINDOW_MS]. Consent defaults OFF and is an explicit opt-in; if it is off,
 * no location is shared.
 */
object EmergencyLocation {

    private const val TAG = "EmergencyLocation"
    private const val PREFS = "emergency_location"
    private const val KEY_CONSENT = "consent"
    private const val KEY_CONSENT_AT = "consent_at"

    // Never report a cached fix older than this.
    internal const val MAX_LAST_KNOWN_AGE_MS = 5 * 60_000L

    // Hard ceiling on a single fresh-fix attempt, so a missing provider can't stall the
    // reply indefinitely.
    internal const val FIRST_FIX_TIMEOUT_MS = 15_000L

    // How often to refresh while our process is in the foreground during the window.
    internal const val UPDATE_INTERVAL_MS = 60_000L

    // Upper bound on the update loop, so it can't stream fixes forever.
    internal const val SHARING_WINDOW_MS = 30 * 60_000L

    /**
     * On-device outcome of one fix attempt.
     */
    sealed class Report {
        /** A coordinate was read. */
        data class Position(val lat: Double, val lon: Double, val accuracyM: Double, val at: Long) : Report()

        /** The device is on its configured home network — share "at home", never a coordinate. */
        data class Home(val at: Long) : Report()

        /** Permission denied, background, or no fix could be read. */
        data class Unavailable(val reason: String) : Report()

        /** Translate to the POST body for the server. */
        fun toBody(): EmergencyLocationBody = when (this) {
            is Position -> EmergencyLocationBody("position", lat, lon, accuracyM, at)
            is Home -> EmergencyLocationBody("home", at = at)
            is Unavailable -> EmergencyLocationBody("unavailable", reason = reason)
        }
    }

    /**
     * These reason strings are sent to the server as-is in the body.
     */
    private const val UNAVAILABLE_NO_PERMISSION = "no_permission"
    private const val UNAVAILABLE_BACKGROUND = "background"
    private const val UNAVAILABLE_NO_FIX = "no_fix"

    // Scope for the update loop.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written from the caller's thread and from stopUpdates, so writes must be visible across
     * threads.
     */
    @Volatile
    private var updates: Job? = null

    /** Whether the companion opted in to sharing location when it calls for help (default OFF). */
    fun consented(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CONSENT, false)

    fun setConsented(context: Context, granted: Boolean) {
        // The timestamp is written on both grant and withdrawal.
        prefs(context).edit()
            .putBoolean(KEY_CONSENT, granted)
            .putLong(KEY_CONSENT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * The opt-in as chosen in the settings' emergency-location dialog: kept on this device, which
     * [shareFor] reads, and reported to the household ([NareaApi.setLocationConsent]). The local
     * choice stands even when the report fails; the result says whether the household was told.
     */
    suspend fun updateConsent(context: Context, granted: Boolean): Boolean {
        val app = context.applicationContext
        setConsented(app, granted)
        val householdId = HouseholdSession.householdId(app) ?: return false
        return runCatching { api(app).setLocationConsent(householdId, granted) }
            .onFailure { Log.w(TAG, "location consent not reported", it) }
            .isSuccess
    }

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Are we in the foreground right now? Treat "not in the foreground" as "no fix available"
     * rather than returning a stale or empty point.
     */
    fun inForeground(): Boolean {
        // getMyMemoryState fills in this process's importance; visible counts as foreground as
        // well as foreground proper.
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * Pure core of the device half-decision. Priority: a configured home wins, then permission
     * denied, then background, then a no-fix, and the position otherwise.
     */
    fun decide(
        permitted: Boolean,
        foreground: Boolean,
        atHome: Boolean,
        position: Report.Position?,
        now: Long,
    ): Report = when {
        // Home is reported even without location permission, because it needs no position.
        atHome -> Report.Home(now)
        !permitted -> Report.Unavailable(UNAVAILABLE_NO_PERMISSION)
        !foreground -> Report.Unavailable(UNAVAILABLE_BACKGROUND)
        position == null -> Report.Unavailable(UNAVAILABLE_NO_FIX)
        else -> position
    }

    /**
     * Whether the device is on its configured home network, checked WITHOUT reading a position
     * (no GPS), by comparing the current network fingerprint with the stored home one.
     */
    fun atHome(context: Context): Boolean {
        // Any exception or null from either fingerprint counts as "not at home", so the GPS path
        // is used instead.
        val home = runCatching { PresenceTracker.homeFingerprint(context) }.getOrNull() ?: return false
        val current = runCatching { HomeNetwork.fingerprint(context) }.getOrNull() ?: return false
        return current == home
    }

    /**
     * Resolve this device's current half of an emergency report. Order is: home network (no GPS
     * at all), then permission, then background, then a GPS/network fix read of at most
     * [FIRST_FIX_TIMEOUT_MS]. Never returns a stale fix beyond [MAX_LAST_KNOWN_AGE_MS].
     */
    @SuppressLint("MissingPermission") // guarded: returns Unavailable(no_permission) first
    suspend fun measure(context: Context, now: Long = System.currentTimeMillis()): Report {
        val app = context.applicationContext
        // Checked before permission, so a device on the home network never reads a position, even
        // with permission granted.
        if (atHome(app)) return Report.Home(now)
        val permitted = hasPermission(app)
        val foreground = inForeground()
        val position = if (permitted && foreground) {
            currentPosition(app)?.let {
                // The time is the fix's own timestamp, not now, so a returned fix keeps its real
                // age.
                Report.Position(it.latitude, it.longitude, it.accuracy.toDouble(), it.time)
            }
        } else {
            null
        }
        // Home was already handled above, so it is passed as false here.
        return decide(permitted, foreground, atHome = false, position, now)
    }

    /**
     * One fresh fix, preferring [LocationManager.getCurrentLocation] where available and falling
     * back to a single listener update; if neither lands within [FIRST_FIX_TIMEOUT_MS], use the
     * most accurate cached fix only if it is younger than [MAX_LAST_KNOWN_AGE_MS]. Returns null
     * when providers are off or no fix can be had.
     */
    @SuppressLint("MissingPermission") // caller guards the permission check
    suspend fun currentPosition(context: Context): Location? {
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Real GPS as a further fallback.
        val providers = mutableListOf<String>()
        // The fused provider constant exists only from Android S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocationManager.FUSED_PROVIDER in lm.allProviders) {
            providers += LocationManager.FUSED_PROVIDER
        }
        // An exception while checking is treated as "disabled".
        if (runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            providers += LocationManager.NETWORK_PROVIDER
        }
        if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            providers += LocationManager.GPS_PROVIDER
        }
        // With no enabled provider, return at once instead of waiting out the timeout.
        if (providers.isEmpty()) return null

        // Query every provider at once (bounded) and take the first fix to arrive, so a silent
        // provider cannot starve a working fallback.
        val fresh = withTimeoutOrNull(FIRST_FIX_TIMEOUT_MS) { firstFix(context, lm, providers) }
        // Null here means the timeout expired or every provider answered null.
        if (fresh != null) return fresh

        // Fallback example: a cached fix 4 min old is kept, one 6 min old is dropped. Among those
        // kept, the smallest accuracy radius wins; provider order only breaks ties.
        val now = System.currentTimeMillis()
        return providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { now - it.time <= MAX_LAST_KNOWN_AGE_MS }
            .minByOrNull { it.accuracy }
    }

    /** First non-null fix across [providers], or null when all yield nothing. */
    @SuppressLint("MissingPermission") // caller guards the permission check
    private suspend fun firstFix(
        context: Context,
        lm: LocationManager,
        providers: List<String>,
    ): Location? = coroutineScope {
        // Capacity equals the number of senders, so no send ever suspends, even after the loop
        // below stops receiving.
        val results = Channel<Location?>(providers.size)
        val jobs = providers.map { provider ->
            launch { results.send(singleFix(context, lm, provider)) }
        }
        var found: Location? = null
        // Takes at most one result per provider and stops at the first non-null one. If every
        // provider answers null, the result stays null.
        for (i in providers.indices) {
            val got = results.receive()
            if (got != null) {
                found = got
                break
            }
        }
        // Cancel the per-provider requests still pending.
        jobs.forEach { it.cancel() }
        found
    }

    /**
     * Request one fix from [provider] on the main thread. Yields null if the provider reports
     * disabled or the request fails.
     */
    @SuppressLint("MissingPermission") // caller guards the permission check
    private suspend fun singleFix(
        context: Context,
        lm: LocationManager,
        provider: String,
    ): Location? {
        // Both request styles deliver on the main looper or executor.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                try {
                    // getCurrentLocation with a CancellationSignal is available from Android R.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val signal = CancellationSignal()
                        // Cancelling the race or the timeout also cancels the platform request.
                        cont.invokeOnCancellation { signal.cancel() }
                        // The callback may deliver null. The isActive check keeps a late callback
                        // from resuming twice.
                        lm.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(context)) { loc ->
                            if (cont.isActive) cont.resume(loc) { _, _, _ -> }
                        }
                    } else {
                        val listener = object : LocationListener {
                            override fun onLocationChanged(location: Location) {
                                if (cont.isActive) cont.resume(location) { _, _, _ -> }
                            }

                            @Deprecated("Deprecated in Java")
                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                            override fun onProviderEnabled(provider: String) {}

                            // A disabled provider answers null, so the race moves on instead of
                            // waiting for the timeout.
                            override fun onProviderDisabled(provider: String) {
                                lm.removeUpdates(this)
                                if (cont.isActive) cont.resume(null) { _, _, _ -> }
                            }
                        }
                        // The listener is removed if the coroutine is cancelled before a fix
                        // arrives.
                        cont.invokeOnCancellation { lm.removeUpdates(listener) }
                        lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                    }
                } catch (t: Throwable) {
                    // Request failed: no fix, not a crash.
                    if (cont.isActive) cont.resume(null) { _, _, _ -> }
                }
            }
        }
    }

    // ---- orchestration: first fix on confirm, bounded updates while foregrounded ----

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Resolve our half and POST it for [requestId]. Returns the [Report] so the caller can speak
     * the outcome. Honours the opt-in consent (no consent -> never share, returns null). Unless
     * the server answers `stop` or we are at home, keeps sending updates.
     */
    suspend fun shareFor(context: Context, householdId: String, requestId: String): Report? {
        val app = context.applicationContext
        if (!consented(app)) return null
        val started = System.currentTimeMillis()
        val first = measure(app, started)
        // A failed post counts as "not stop", so updates still start after a network error.
        val stop = runCatching { api(app).reportEmergencyLocation(householdId, requestId, first.toBody()) }
            .onFailure { Log.w(TAG, "first location report failed", it) }
            .getOrDefault(false)
        // Home ends sharing at once; no update loop is started.
        if (stop || first is Report.Home) return first
        startUpdates(app, householdId, requestId, started)
        return first
    }

    /**
     * Refresh the household's view every [UPDATE_INTERVAL_MS] until the server's `stop`, Home,
     * withdrawn consent, [stopUpdates], or the [SHARING_WINDOW_MS] bound.
     */
    private fun startUpdates(app: Context, householdId: String, requestId: String, started: Long) {
        // Only one stream runs at a time. A new request replaces the previous request's updates.
        updates?.cancel()
        updates = scope.launch {
            var backgroundReported = false
            // The window is measured from the first measurement, and each pass waits before
            // measuring. With 30 min and 60 s, that gives about 30 refreshes, the first one 60 s
            // after the initial report.
            while (System.currentTimeMillis() - started < SHARING_WINDOW_MS) {
                delay(UPDATE_INTERVAL_MS)
                // Consent is re-read on every pass, so withdrawing it ends the stream within one
                // interval.
                if (!consented(app)) return@launch
                val report = measure(app)
                // Report a background outcome once, then skip repeats of it.
                if (report is Report.Unavailable && report.reason == UNAVAILABLE_BACKGROUND) {
                    // Consecutive background results are posted only once. Any other outcome
                    // resets the flag, so a later return to background is reported again.
                    if (backgroundReported) continue
                    backgroundReported = true
                } else {
                    backgroundReported = false
                }
                // Failures are swallowed so one bad post does not end the loop.
                val stop = runCatching { api(app).reportEmergencyLocation(householdId, requestId, report.toBody()) }
                    .getOrDefault(false)
                if (stop || report is Report.Home) return@launch
            }
        }
    }

    /** Cancel the update stream. Idempotent. */
    fun stopUpdates() {
        // Clearing after cancel makes repeated calls harmless.
        updates?.cancel()
        updates = null
    }

    /** The spoken outcome line for the companion's call, or null if nothing was resolved. */
    fun spokenOutcome(context: Context, report: Report?): String? = when (report) {
        // Null comes from shareFor when consent is off, so nothing is spoken.
        null -> null
        is Report.Position -> context.getString(R.string.companion_location_shared)
        is Report.Home -> context.getString(R.string.companion_location_home)
        is Report.Unavailable -> context.getString(R.string.companion_location_unavailable)
    }

    /**
     * A new client is built per call with the current device token.
     */
    private fun api(app: Context): NareaApi =
        NareaApi().also { it.deviceToken = HouseholdSession.deviceToken(app) }

}
