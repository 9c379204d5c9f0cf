package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.CrisisEpisodeReport
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.NareaHttpException
import com.pritevo.app.net.reportCrisisEpisode
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// De app-kant van de crisis-melding. Twee momenten per crisis:
//
//  ongoing (na 15 min, als de crisis nog loopt) → "er loopt nu een moeilijke tijd".
//  ended                                        → afloop + duur.
object CrisisSignal {

    /** Uitkomst van een ended-melding. reported = gemeld;
     *  announce = het announce-veld uit het antwoord van de server. */
    data class Outcome(val reported: Boolean, val announce: Boolean)

    internal val NOT_REPORTED = Outcome(reported = false, announce = false)

    /** Eén eigen scope voor de meldingen: ze lopen door als de aanroeper stopt.
     *  Een crash in één melding raakt de andere niet. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Episode-id's waarvoor al een ONGOING-melding is verstuurd (hoogstens 16). */
    private val ongoingSent = LinkedHashSet<String>()

    /** Reden → wire-woord (`crisis-episode.outcome`). */
    fun wireOutcome(how: CrisisEnd): String = when (how) {
        /**
         * These strings go to the server as they are, so renaming one changes what gets sent.
         */
        CrisisEnd.RECOVERED -> "recovered"
        CrisisEnd.STOP -> "stop"
        CrisisEnd.SILENCE -> "silence"
        CrisisEnd.FAMILY -> "family"
        CrisisEnd.INTERRUPTED -> "interrupted"
    }

    /** Tot 16 laatste ENDED-uitkomsten, per episode-id. `reportEnded` en `settleEnded`
     *  delen ze zodat één episode precies EEN melding wordt. */
    private val ended = object : LinkedHashMap<String, Deferred<Outcome>>() {
        // Adding a 17th id evicts the oldest inserted one. After that, a new call for the evicted
        // id starts a fresh delivery.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Deferred<Outcome>>?) =
            size > 16
    }

    /** Na dit wachten gaat er, als de crisis nog loopt, een ONGOING-melding weg. 15 min. */
    const val ONGOING_AFTER_MS = 15 * 60_000L

    /** Rest-wachttijd vóór de ONGOING-melding, uit de starttijd. Al verstreken → nu. */
    fun ongoingDelayMs(startedAt: Long, now: Long): Long =
        (startedAt + ONGOING_AFTER_MS - now).coerceAtLeast(0L)

    /** Wachttijd vóór de tweede poging bij falen. */
    const val RETRY_DELAY_MS = 1_500L

    /** Zo lang wacht `reportEnded` op het antwoord; daarna loopt de melding op de
     *  achtergrond door. */
    const val ANNOUNCE_TIMEOUT_MS = 2_500L

    /** Terugval naar het dagboek bij fouten zonder HTTP-status, bij 404/405/501
     *  en bij 5xx; bij andere statussen niet. */
    fun shouldFallBack(error: Throwable): Boolean =
        error !is NareaHttpException ||
            error.code == 404 || error.code == 405 || error.code == 501 ||
            error.code >= 500

    /** De "ended"-melding met één nieuwe poging. Mislukken beide en past
     *  [shouldFallBack], dan gaat er een dagboek-event als terugval weg. */
    suspend fun deliverEnded(
        send: suspend () -> CrisisEpisodeReport,
        fallback: suspend () -> Unit,
        retryDelayMs: Long = RETRY_DELAY_MS,
    ): Outcome {
        var lastError: Throwable? = null
        // send() is called at most twice. The delay comes only before the second call, so two
        // failures take about 1500 ms plus both calls.
        for (attempt in 0 until 2) {
            if (attempt > 0) delay(retryDelayMs)
            try {
                val report = send()
                // announce = wat het antwoord van de server zegt.
                return Outcome(reported = true, announce = report.announce)
            } catch (e: CancellationException) {
                // Annulering altijd doorgeven.
                throw e
            } catch (e: Exception) {
                // Exception, niet Throwable: Errors gaan door.
                lastError = e
                // Wrapped so a failing log call cannot turn into a failed attempt.
                runCatching { Log.w("CrisisSignal", "episode-melding mislukt (poging ${attempt + 1})", e) }
            }
        }
        // Terugval; een falende terugval wordt genegeerd.
        if (lastError != null && shouldFallBack(lastError)) {
            // Any failure of the fallback, Errors included, is swallowed here.
            @Suppress("SwallowedException")
            try { fallback() } catch (_: Throwable) {}
        }
        // The result is also NOT_REPORTED when the journal fallback succeeded.
        return NOT_REPORTED
    }

    /** De ended-melding met haar dagboek-terugval. Precies één coroutine per
     *  episode-id; latere aanroepen krijgen dezelfde uitkomst. */
    internal fun endedFor(context: Context, session: CrisisSession, how: CrisisEnd): Deferred<Outcome> {
        // Only the application context is captured, because the coroutine can outlive the caller.
        val app = context.applicationContext
        val endedAt = System.currentTimeMillis()
        // Lookup and insert happen under one lock, so only the first caller for an episode id
        // starts a delivery. Its endedAt and `how` win, and later calls with another `how` get
        // that first outcome.
        return synchronized(ended) {
            ended[session.id] ?: run {
                // This runs in the object's own scope rather than the caller's, so cancelling or
                // timing out a caller does not stop the delivery.
                scope.async {
                    val householdId = HouseholdSession.householdId(app)
                        ?: return@async NOT_REPORTED
                    val api = NareaApi().apply {
                        deviceToken = HouseholdSession.deviceToken(app)
                    }
                    deliverEnded(
                        send = {
                            api.reportCrisisEpisode(
                                householdId,
                                episodeId = session.id,
                                startedAt = session.startedAt,
                                phase = "ended",
                                endedAt = endedAt,
                                outcome = wireOutcome(how),
                                kind = CrisisMode.wireKind(session.kind),
                            )
                        },
                        fallback = {
                            // Terugval: een dagboek-event met een samenvatting van de episode
                            api.addJournalEvent(
                                householdId,
                                eventType = CrisisMode.journalEventType(session.kind),
                                summary = CrisisMode.journalSummary(
                                    session.startedAt, endedAt, how, session.kind,
                                    runCatching { Profile.name(app) }.getOrNull(),
                                ),
                            )
                        },
                    )
                }.also { ended[session.id] = it }
            }
        }
    }

    /** Wacht hoogstens ANNOUNCE_TIMEOUT_MS en geeft `announce` terug; loopt het
     *  langer, dan is het false en gaat de melding alsnog op de achtergrond weg. */
    suspend fun reportEnded(context: Context, session: CrisisSession, how: CrisisEnd): Boolean =
        withTimeoutOrNull(ANNOUNCE_TIMEOUT_MS) {
            // The timeout cancels only this wait, not the shared Deferred. If the reply takes 4 s,
            // this returns false, while settleEnded still receives the real announce value later.
            endedFor(context, session, how).await().announce
        } ?: false

    /** Wacht op de volle uitkomst van de ended-melding. */
    suspend fun settleEnded(context: Context, session: CrisisSession, how: CrisisEnd): Outcome =
        endedFor(context, session, how).await()

    /** Meldt een lopende crisis-episode. Eenmaal per id, en niet meer als de
     *  episode al geëindigd is; fouten worden alleen gelogd. */
    suspend fun reportOngoing(context: Context, session: CrisisSession) {
        val app = context.applicationContext
        // This uses the same lock that endedFor holds while inserting. Once an ended entry exists,
        // no ongoing report is sent, and checking and marking cannot interleave with it.
        synchronized(ended) {
            // Al geëindigd of al gemeld → niets. Lezen en markeren in één
            // synchronized-blok, zodat ze niet kruisen.
            if (session.id in ended || !ongoingSent.add(session.id)) return
            // Alleen de laatste 16 id's bewaren.
            if (ongoingSent.size > 16) ongoingSent.remove(ongoingSent.first())
        }
        // The id is already marked, so a missing household means this episode never gets an
        // ongoing report.
        val householdId = HouseholdSession.householdId(app) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
        try {
            api.reportCrisisEpisode(
                householdId,
                episodeId = session.id,
                startedAt = session.startedAt,
                phase = "ongoing",
                kind = CrisisMode.wireKind(session.kind),
            )
        } catch (e: Throwable) {
            // A failure is only logged. The id stays marked, so there is no second attempt.
            Log.w("CrisisSignal", "ongoing-melding mislukt", e)
        }
    }

    /** Plant de ONGOING-melding voor deze episode: ONGOING_AFTER_MS na de start,
     *  en alleen als [stillRunning] dan nog true geeft. */
    fun scheduleOngoing(
        context: Context,
        session: CrisisSession,
        stillRunning: () -> Boolean,
    ): Job = scope.launch {
        // If the episode started 10 min ago, this waits 5 min. If it started 20 min ago, it
        // reports at once.
        delay(ongoingDelayMs(session.startedAt, System.currentTimeMillis()))
        // stillRunning is checked only after the wait. Cancelling the returned Job during the wait
        // skips the report.
        if (stillRunning()) reportOngoing(context, session)
    }
}
