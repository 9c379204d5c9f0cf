package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.agenda.NareaDatabase

/**
 * Tekenen van leven sinds een moment:
 *
 *  - de host sprak → recordSpoke
 *  - beweging of bediening in de Room-activiteitenlog (alleen [ACTIVITY_TYPES])
 *  - aanraking of ontgrendeling → recordUserAct
 *  - de telefoon in gebruik na de vraag → recordInUse
 *  - het telefoon-signaal wijst op beweging → PhoneStillness.movingNow
 *
 * Ontbreekt elk teken (en beweegt de telefoon ook niet), dan geeft reason() null.
 */
object SignOfLife {

    /** Tijd na de eigen ontgrendeling waarin aanraking/ontgrendeling GEEN menselijk bewijs zijn. */
    const val NAREA_UNLOCK_GRACE_MS = 30_000L

    /** Telt een gebruikersactie op [userAt] als mens-bewijs? Niet als ze binnen
     * [NAREA_UNLOCK_GRACE_MS] na de eigen wekking op [nareaWokeAt] valt. */
    fun userActCounts(userAt: Long, nareaWokeAt: Long): Boolean =
        userAt > 0 && (nareaWokeAt <= 0 ||
            userAt < nareaWokeAt || userAt - nareaWokeAt >= NAREA_UNLOCK_GRACE_MS)

    private const val PREFS = "narea_sign_of_life"

    /** Type-labels die als bewijs tellen; andere types (zoals 'FALL_ARMED') tellen niet. */
    val ACTIVITY_TYPES = setOf("STEPS", "MOTION", "BUTTON_TAP", "VOICE_INPUT")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recordSpoke(context: Context, now: Long = System.currentTimeMillis()) {
        // A failed write is dropped silently; the stamp then stays at its previous value.
        runCatching { prefs(context).edit().putLong("spokeAt", now).apply() }
    }

    fun recordUserAct(context: Context, now: Long = System.currentTimeMillis()) {
        runCatching { prefs(context).edit().putLong("userAt", now).apply() }
    }

    /**
     * Markeert dat de telefoon in gebruik is. Telt alleen als bewijs als de mark
     * na de vraag is gezet.
     */
    fun recordInUse(context: Context, now: Long = System.currentTimeMillis()) {
        runCatching { prefs(context).edit().putLong("inUseAt", now).apply() }
    }

    /**
     * Pure beslissing (testbaar): het eerste teken van leven sinds [since], of null.
     * Een in-gebruik-mark telt alleen als ze strikt na [since] ligt.
     */
    fun reason(
        since: Long,
        spokeAt: Long,
        activityAt: List<Long>,
        userAt: Long,
        movingNow: Boolean,
        inUseAt: Long = 0L,
    ): String? = when {
        // A value of 0 means never recorded. Without the > 0 guard it would pass whenever since is
        // 0 or less.
        spokeAt > 0 && spokeAt >= since -> "de host sprak"
        activityAt.any { it >= since } -> "beweging of bediening"
        userAt > 0 && userAt >= since -> "aanraking of ontgrendeling"
        // Unlike the other signs, which also count when equal to since, an in-use mark set at the
        // same moment as the question does not count.
        inUseAt > 0 && inUseAt > since -> IN_USE_REASON
        movingNow -> "telefoon beweegt"
        else -> null
    }

    /** Reden-label voor het in-gebruik-bewijs. */
    const val IN_USE_REASON: String = "telefoon in gebruik na de vraag"

    /** Haalt de activiteitstijden en marks op en bepaalt de reden. */
    suspend fun since(context: Context, since: Long): String? {
        // A database failure gives an empty list, so the stored marks can still decide.
        val acts = runCatching {
            NareaDatabase.get(context).activityEventDao().since(since).asSequence()
                .filter { it.eventType in ACTIVITY_TYPES }
                .map { it.timestamp }
                .toList()
        }.getOrDefault(emptyList())
        // If the preferences cannot be opened, every mark reads as 0 and counts as absent.
        val p = runCatching { prefs(context) }.getOrNull()
        val spokeAt = p?.getLong("spokeAt", 0L) ?: 0L
        val userAt = p?.getLong("userAt", 0L) ?: 0L
        val inUseAt = p?.getLong("inUseAt", 0L) ?: 0L
        // Stored signs are checked first with movement forced off, so the phone sensor is only
        // queried when none of them holds. The second call zeroes every other sign, so only
        // movement can match there.
        return reason(since, spokeAt, acts, userAt, movingNow = false, inUseAt = inUseAt)
            ?: reason(
                since,
                spokeAt = 0L,
                activityAt = emptyList(),
                userAt = 0L,
                movingNow = runCatching { PhoneStillness.movingNow(context) }.getOrDefault(false),
            )
    }
}
