package com.pritevo.app.presence

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.LapsedCheckReport
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Persistencia y cableo Android del rastro de presencia.
 *
 * La lógica de transición vive en [PresenceMachine]. Este objeto:
 * - guarda el estado mínimo en SharedPreferences;
 * - alimenta la máquina con señales reales: red de casa y movimiento
 *   (eventos de actividad en Room);
 * - al cruzar la vuelta a casa, programa el chequeo de regreso y reporta
 *   los checks vencidos durante la ausencia.
 */
object PresenceTracker {
    private const val PREFS = "narea_presence"
    private const val KEY_OFF_HOME_SINCE = "off_home_since"
    private const val KEY_WAS_AWAY = "was_away"
    private const val KEY_HOMECOMING_AT = "homecoming_at"
    private const val KEY_AWAY_STARTED_AT = "away_started_at"
    private const val KEY_NIGHTS = "nights"
    private const val KEY_CONFIRMED_HOME = "confirmed_home"
    private const val KEY_CONFIRMED_AT = "confirmed_at"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Noches guardadas como "fecha|red" separadas por ";"; las entradas
     *  ilegibles se descartan. */
    internal fun nightObservations(context: Context): List<NightObservation> =
        (prefs(context).getString(KEY_NIGHTS, "") ?: "")
            .split(";")
            .mapNotNull { entry ->
                val parts = entry.split("|")
                // An empty preference string splits into one empty entry with one part, so it
                // yields an empty list. Entries with a bad date are skipped.
                if (parts.size == 2) {
                    runCatching { NightObservation(LocalDate.parse(parts[0]), parts[1]) }.getOrNull()
                } else {
                    null
                }
            }

    private fun writeNights(context: Context, observations: List<NightObservation>) {
        val text = observations.joinToString(";") { "${it.date}|${it.fingerprint}" }
        prefs(context).edit().putString(KEY_NIGHTS, text).apply()
    }

    /** Apunta la red vista esta noche; solo se conservan las de los últimos 14 días. */
    internal fun recordNight(context: Context, date: LocalDate, fingerprint: String) {
        // Drops an identical date and network pair before appending, so repeated pulses in one
        // night leave a single entry.
        val kept = nightObservations(context)
            .filterNot { it.date == date && it.fingerprint == fingerprint }
            .filter { date.toEpochDay() - it.date.toEpochDay() < 14L }
        writeNights(context, kept + NightObservation(date, fingerprint))
    }

    /** Red base: la confirmada por la familia si existe; si no,
     *  aprendida de las noches recientes. */
    fun homeFingerprint(context: Context, today: LocalDate = LocalDate.now()): String? =
        resolveHome(
            prefs(context).getString(KEY_CONFIRMED_HOME, null),
            nightObservations(context),
            today,
        )

    /** ¿La familia fijó la casa a mano? */
    fun isHomeConfirmed(context: Context): Boolean =
        prefs(context).getString(KEY_CONFIRMED_HOME, null) != null

    /** Fija como casa la red que tiene puesta ahora. false = ninguna red
     *  legible (p. ej. datos móviles): no hay nada que fijar. Se aplica de
     *  inmediato y limpia la ausencia ya registrada. */
    fun confirmHomeNow(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // Returns before writing anything, so an existing confirmation stays as it was.
        val network = HomeNetwork.fingerprint(context) ?: return false
        prefs(context).edit()
            .putString(KEY_CONFIRMED_HOME, network)
            .putLong(KEY_CONFIRMED_AT, now)
            .apply()
        // Only offHomeSince and wasAway are reset. lastHomecomingAt is left unchanged, so this
        // clearing doesn't trigger observe's homecoming branch.
        save(context, snapshot(context).copy(offHomeSince = 0L, wasAway = false))
        Log.i("Presence", "home confirmed by family; absence cleared without a settling hour")
        return true
    }

    internal fun snapshot(context: Context): PresenceSnapshot {
        val p = prefs(context)
        return PresenceSnapshot(
            offHomeSince = p.getLong(KEY_OFF_HOME_SINCE, 0L),
            wasAway = p.getBoolean(KEY_WAS_AWAY, false),
            lastHomecomingAt = p.getLong(KEY_HOMECOMING_AT, 0L),
            lastAwayStartedAt = p.getLong(KEY_AWAY_STARTED_AT, 0L),
        )
    }

    private fun save(context: Context, snap: PresenceSnapshot) {
        prefs(context).edit()
            .putLong(KEY_OFF_HOME_SINCE, snap.offHomeSince)
            .putBoolean(KEY_WAS_AWAY, snap.wasAway)
            .putLong(KEY_HOMECOMING_AT, snap.lastHomecomingAt)
            .putLong(KEY_AWAY_STARTED_AT, snap.lastAwayStartedAt)
            .apply()
    }

    /**
     * Un pulso.
     *
     * @param movementTimes epoch-ms de los eventos de actividad recientes.
     */
    fun observe(
        context: Context,
        movementTimes: List<Long>,
        now: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now(),
        timeOfDay: LocalTime = LocalTime.now(),
    ) {
        val fingerprint = HomeNetwork.fingerprint(context)
        // Recording the night first lets tonight's sighting count when the home network is
        // resolved just below.
        if (fingerprint != null && HomeNetworkLearning.isNightWindow(timeOfDay)) {
            recordNight(context, today, fingerprint)
        }

        val home = homeFingerprint(context, today)
        if (home == null) {
            // Aún no hay red de casa conocida: no hay contra qué medir.
            val current = snapshot(context)
            // Only the two timestamps carry over. The other fields take PresenceSnapshot's
            // defaults, so a pending absence is dropped until a home network is known.
            save(
                context,
                PresenceSnapshot(
                    lastHomecomingAt = current.lastHomecomingAt,
                    lastAwayStartedAt = current.lastAwayStartedAt,
                ),
            )
            return
        }

        val before = snapshot(context)
        val wifiOn = HomeNetwork.wifiEnabled(context)
        val onHome = HomeNetwork.onHomeNetwork(fingerprint, home, wifiOn)
        val after = PresenceMachine.next(before, onHome, movementTimes, now)
        save(context, after)

        // Diagnóstico solo cuando cambia el estado.
        val stateChanged = after.wasAway != before.wasAway ||
            after.lastHomecomingAt != before.lastHomecomingAt
        if (stateChanged) {
            Log.i(
                "Presence",
                "away=${after.wasAway} onHomeNetwork=$onHome " +
                    "offHomeMinutes=${if (after.offHomeSince == 0L) 0L else (now - after.offHomeSince) / 60_000} " +
                    "movementSeen=${movementTimes.isNotEmpty()}",
            )
        }

        // Solo ante una vuelta a casa recién cruzada tras una ausencia registrada.
        if (after.lastHomecomingAt != before.lastHomecomingAt && after.lastAwayStartedAt > 0L) {
            // Cada paso falla por separado sin frenar al otro.
            CoroutineScope(Dispatchers.IO).launch {
                // Uses the application context because the coroutine outlives this call and must
                // not hold a shorter-lived context.
                runCatching {
                    HomecomingScheduler.onHomecoming(
                        context.applicationContext,
                        after.lastAwayStartedAt,
                        after.lastHomecomingAt,
                    )
                }.onFailure { Log.w("Presence", "homecoming check could not be scheduled", it) }
                runCatching {
                    LapsedCheckReport.report(
                        context.applicationContext,
                        after.lastAwayStartedAt,
                        after.lastHomecomingAt,
                    )
                }.onFailure { Log.w("Presence", "lapsed checks could not be reported", it) }
            }
        }
    }

    fun isAway(context: Context): Boolean = snapshot(context).wasAway

    /**
     * ¿Se confirma AHORA que la red NO es la de casa?
     *
     * Independiente de [isAway]. Sin red de casa conocida o sin lectura de
     * la red no hay afirmación.
     */
    fun offHomeNetworkNow(context: Context): Boolean {
        val home = homeFingerprint(context) ?: return false
        val fingerprint = HomeNetwork.fingerprint(context)
        // Comparing with false means an undetermined reading also answers false.
        return HomeNetwork.onHomeNetwork(fingerprint, home, HomeNetwork.wifiEnabled(context)) == false
    }

    /** Pulso con el movimiento de la última media hora leído de Room. */
    suspend fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        val dao = NareaDatabase.get(context).activityEventDao()
        // 30 * 60 * 1000 = 1,800,000 ms, the last half hour.
        val movements = dao.since(now - 30 * 60 * 1000).map { it.timestamp }
        // today and timeOfDay still come from the device clock even when now is passed in.
        observe(context, movements, now)
    }

    /** Vuelta reciente a casa (últimas 24 h). */
    fun homecomingAt(context: Context, now: Long = System.currentTimeMillis()): Long? {
        val at = snapshot(context).lastHomecomingAt
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in Int. A stored 0 means no homecoming
        // and gives null.
        return at.takeIf { it > 0 && now - it <= 24 * 60 * 60 * 1000 }
    }
}
