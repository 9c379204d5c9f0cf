/*
 * Decides whether and why to invite the host to re-teach the app their voice, and builds the
 * spoken invitation. current reads the stored request, decline and NO_PRINT timestamps plus the
 * last decline reason from private preferences, asks shouldOfferFromScores about the score log,
 * and hands everything to the pure decide, which ranks FAMILY over NO_PRINT over SCORES. The mark
 * functions write those timestamps when a request arrives, an offer is spoken or an offer is
 * declined, and clear wipes them all. mayOfferNow and offerLine use none of the stored state.
 */
package com.pritevo.app.voice

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.data.Profile
import com.pritevo.app.data.VoiceEnrollmentOnboarding
import com.pritevo.app.locale.HostLanguage

/**
 * Wanneer het goed is om je stem opnieuw te leren kennen. Drie triggers:
 *  - FAMILY: een familielid vroeg erom (zie [markFamilyRequest]).
 *  - NO_PRINT: er is nog geen opgeslagen stem.
 *  - SCORES: te veel recente proactieve metingen werden afgewezen.
 * Weggedrukte oproepen worden een tijd gesnoozed.
 */
object ReenrollAdvice {

    /**
     * Look-back of 604,800,000 ms, which is seven days, for counting proactive score-log entries.
     */
    const val WINDOW_MS: Long = 604_800_000L
    /**
     * With fewer qualifying entries than this, SCORES never triggers, however many of them were
     * rejected.
     */
    const val MIN_MEASUREMENTS = 15
    /**
     * Compared with a strict greater-than, so exactly 30 % rejected does not trigger.
     */
    const val MAX_REJECT_RATE = 0.30
    const val SOURCE = "proactive"

    /** Geen scores-oproep tot zo lang na (her)aanmaak van de afdruk;
     *  metingen van vóór dit tijdstip tellen niet mee. */
    const val SETTLE_AFTER_ENROLMENT_MS: Long = 259_200_000L

    /**
     * The reason of the last decline is stored by this name in preferences. A stored name that no
     * longer matches a constant is read back as null.
     */
    enum class Reason { FAMILY, SCORES, NO_PRINT }

    private const val PREFS = "narea_voice_reenroll"
    /** Snooze na een weggedrukte oproep die geen familieverzoek was. */
    const val SNOOZE_SELF_MS: Long = 604_800_000L
    /** Snooze na een weggedrukt familieverzoek: korter wachten. */
    const val SNOOZE_FAMILY_MS: Long = 86_400_000L
    /** Hoe lang een familieverzoek geldig blijft. */
    const val FAMILY_REQUEST_TTL_MS: Long = 604_800_000L
    /** Interval voor de "ik ken je stem nog niet"-oproep. */
    const val NO_PRINT_INTERVAL_MS: Long = 86_400_000L

    /** Geen oproep terwijl er een popup openstaat of tijdens een gesprek. */
    fun mayOfferNow(popupActive: Boolean, inCall: Boolean): Boolean =
        !popupActive && !inCall

    /** Pure afweging: te veel afgewezen proactieve metingen in het venster? */
    fun shouldOfferFromScores(
        entries: List<VoiceprintScoreLog.Entry>,
        nowMs: Long,
        enrolledAtMs: Long?,
    ): Boolean {
        // Afdruk bestaat nog te kort: dan zegt een lage score niets over je stem.
        if (enrolledAtMs != null && nowMs - enrolledAtMs < SETTLE_AFTER_ENROLMENT_MS) return false
        // The window starts at whichever is later: seven days ago, or three days after enrolment.
        // Example: enrolment was five days ago, so since is two days ago and older measurements
        // against the previous print are ignored. Without an enrolment time, the second term is
        // only three days after epoch zero, so the seven-day bound applies.
        val since = maxOf(nowMs - WINDOW_MS, (enrolledAtMs ?: 0L) + SETTLE_AFTER_ENROLMENT_MS)
        val proactive = entries.filter {
            // Entries with a NaN similarity are left out of both the count and the rate.
            it.source == SOURCE && it.atMs >= since && !it.similarity.isNaN()
        }
        // Example: 14 qualifying entries return false even if every one was rejected.
        if (proactive.size < MIN_MEASUREMENTS) return false
        val rejected = proactive.count { !it.accepted }
        // Example: 20 entries with 7 rejected gives 0.35, which is over the limit. With 6 rejected
        // the rate is exactly 0.30 and does not trigger.
        return rejected.toDouble() / proactive.size > MAX_REJECT_RATE
    }

    /**
     * Kiest de oproep. Een geldig familieverzoek gaat voor, tenzij het na het
     * verzoek is weggedrukt en dat korter dan [SNOOZE_FAMILY_MS] geleden is.
     * Zonder afdruk ([noPrint]) volgt alleen een NO_PRINT-oproep, niet vaker
     * dan eens per dag en niet kort na een weggedrukte oproep. Anders SCORES,
     * met een snooze die afhangt van de reden van de laatste weigering.
     * @param lastNoPrintOfferAtMs wanneer de NO_PRINT-oproep het laatst klonk
     * @param lastDeclinedAtMs wanneer de vorige oproep werd weggedrukt
     */
    fun decide(
        nowMs: Long,
        familyRequestedAtMs: Long?,
        lastDeclinedAtMs: Long?,
        lastDeclinedReason: Reason?,
        scoresSayOffer: Boolean,
        noPrint: Boolean = false,
        lastNoPrintOfferAtMs: Long? = null,
    ): Reason? {
        // A family request stays in force for seven days after it was made.
        val requestAlive = familyRequestedAtMs != null &&
            nowMs - familyRequestedAtMs < FAMILY_REQUEST_TTL_MS
        if (requestAlive) {
            // Alleen een weigering ná het verzoek dempt het, en maar kort.
            val declinedRequest = lastDeclinedAtMs != null && familyRequestedAtMs != null &&
                lastDeclinedAtMs >= familyRequestedAtMs &&
                nowMs - lastDeclinedAtMs < SNOOZE_FAMILY_MS
            // Example: the request came at noon, it was declined at 13:00, and it is now 17:00.
            // This is within the one-day snooze, so FAMILY is withheld and the later branches
            // decide. A decline from before the request never withholds it.
            if (!declinedRequest) return Reason.FAMILY
        }
        // Without a voiceprint this branch always returns, so SCORES is never offered while
        // noPrint is true.
        if (noPrint) {
            // The one-day constant also serves as the NO_PRINT interval. Both the last spoken
            // NO_PRINT offer and the last decline of any reason must be at least a day old.
            val noPrintShownRecently = lastNoPrintOfferAtMs != null &&
                nowMs - lastNoPrintOfferAtMs < SNOOZE_FAMILY_MS
            val laterThanDeclinedEnough = lastDeclinedAtMs == null ||
                nowMs - lastDeclinedAtMs >= SNOOZE_FAMILY_MS
            return if (!noPrintShownRecently && laterThanDeclinedEnough) Reason.NO_PRINT else null
        }
        if (scoresSayOffer) {
            // Na een weggedrukt familieverzoek geldt de kortere snooze.
            val snooze = if (lastDeclinedReason == Reason.FAMILY) SNOOZE_FAMILY_MS else SNOOZE_SELF_MS
            // Example: a SCORES offer declined six days ago still blocks a new one. Had that
            // decline been FAMILY, the one-day snooze would already have passed.
            if (lastDeclinedAtMs == null || nowMs - lastDeclinedAtMs >= snooze) return Reason.SCORES
        }
        return null
    }

    /** Het gesproken aanbod, in het Nederlands of Engels naar [lang]. */
    fun offerLine(reason: Reason, hostName: String, lang: String = HostLanguage.current): String {
        // Een lege hostName mag geen dubbele spatie achterlaten.
        val who = if (hostName.isBlank()) "" else " $hostName"
        // Any language that HostLanguage does not report as Dutch gets the English text.
        if (!HostLanguage.isDutch(lang)) {
            return when (reason) {
                Reason.FAMILY ->
                    "Hi$who. Your family asked whether I could get to know your voice " +
                        "a little better. Shall we do a short chat for that now? " +
                        "It takes a few minutes."
                Reason.SCORES ->
                    "Hi$who. I notice I haven't always been understanding you well " +
                        "lately. Shall we do a short chat, so I can get to know your " +
                        "voice better? It takes a few minutes."
                Reason.NO_PRINT ->
                    "Hi$who. I don't know your voice yet, so I can't tell you apart " +
                        "from the TV. Shall we do a short chat so I can learn it? " +
                        "It takes a few minutes."
            }
        }
        return when (reason) {
            Reason.FAMILY ->
                "Hoi$who. Je familie vroeg of ik je stem nog wat beter wil leren " +
                    "kennen. Zullen we daar nu even een kort gesprekje voor doen? " +
                    "Het duurt een paar minuten."
            Reason.SCORES ->
                "Hoi$who. Ik merk dat ik je de laatste tijd niet altijd goed " +
                    "versta. Zullen we even een kort gesprekje doen, zodat ik je " +
                    "stem beter leer kennen? Het duurt een paar minuten."
            Reason.NO_PRINT ->
                "Hoi$who. Ik ken je stem nog niet, dus ik hoor geen verschil tussen " +
                    "jou en de tv. Zullen we even een kort gesprekje doen, zodat " +
                    "ik je stem leer kennen? Het duurt een paar minuten."
        }
    }

    /** Een familielid vroeg om opnieuw te leren; bewaard zodat [current] het na een herstart nog weet. */
    fun markFamilyRequest(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // Overwrites any earlier request, so the seven-day validity restarts from this call.
        prefs(context).edit().putLong(KEY_FAMILY_REQUESTED, nowMs).apply()
    }

    /** Host duwde de oproep weg ("nu even niet") - start de snooze. */
    fun markDeclined(context: Context, reason: Reason, nowMs: Long = System.currentTimeMillis()) {
        // Replaces the previous decline, so decide only ever sees the latest time and reason.
        prefs(context).edit().putLong(KEY_DECLINED_AT, nowMs).putString(KEY_DECLINED_REASON, reason.name).apply()
    }

    /**
     * Een "ik ken je stem nog niet"-oproep is uitgesproken. Apart van
     * [markDeclined] gehouden, zodat de oproep niet steeds opnieuw klinkt.
     */
    fun markNoPrintOffered(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // This stamp is not a decline. It only feeds the NO_PRINT interval in decide.
        prefs(context).edit().putLong(KEY_NO_PRINT_OFFERED, nowMs).apply()
    }

    /** Wist alle verzoek-, snooze- en oproepstempels. */
    fun clear(context: Context) {
        // Empties the whole preference file, so a pending family request is dropped too.
        prefs(context).edit().clear().apply()
    }

    /** Welke herenroll-oproep nu aan de beurt is; null = geen.
     *  Geen oproep als er geen afdruk is en de onboarding niet is afgerond. */
    fun current(context: Context, nowMs: Long = System.currentTimeMillis()): Reason? {
        // Returns null only when both the voiceprint and completed onboarding are missing. With
        // onboarding completed but no voiceprint, the NO_PRINT path in decide can be reached.
        if (!Profile.hasVoiceprint(context) &&
            !VoiceEnrollmentOnboarding.hasCompleted(context)
        ) return null
        val p = prefs(context)
        // Any exception while reading the log or the enrolment time is swallowed and counts as no
        // score trigger.
        val scoresOffer = runCatching {
            shouldOfferFromScores(
                VoiceprintScoreLog.entries(context),
                nowMs,
                Profile.voiceprintEnrolledAt(context),
            )
        }.getOrDefault(false)
        // Stored zeros mean "never set" and become null. An unrecognised reason name also becomes
        // null, which gives SCORES the seven-day self snooze.
        return decide(
            nowMs = nowMs,
            familyRequestedAtMs = p.getLong(KEY_FAMILY_REQUESTED, 0L).takeIf { it > 0 },
            lastDeclinedAtMs = p.getLong(KEY_DECLINED_AT, 0L).takeIf { it > 0 },
            lastDeclinedReason = p.getString(KEY_DECLINED_REASON, null)
                ?.let { runCatching { Reason.valueOf(it) }.getOrNull() },
            scoresSayOffer = scoresOffer,
            // Nog geen opgeslagen stem: de "ik ken je stem nog niet"-oproep.
            noPrint = !Profile.hasVoiceprint(context),
            lastNoPrintOfferAtMs = p.getLong(KEY_NO_PRINT_OFFERED, 0L).takeIf { it > 0 },
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val KEY_FAMILY_REQUESTED = "family_requested_at"
    private const val KEY_DECLINED_AT = "declined_at"
    private const val KEY_DECLINED_REASON = "declined_reason"
    private const val KEY_NO_PRINT_OFFERED = "no_print_offered_at"
}
