/*
 * Decides, when a trigger fires, whether its check is delivered, held back or closed, and delivers
 * it if it passes. evaluate loads the stored candidate and, for the morning wellness check only,
 * weaves in a remark built from last night's signals. It then runs the host policy, the re-ask and
 * goodnight gates, the busy-phone and host-turn holds, and finally phrases the check and hands it
 * to the chosen channel. Once the trigger is found and not settled, every exit writes the
 * candidate back with its new status, so a later call either retries a DEFERRED check or stops at
 * a settled one. Most helper calls sit in runCatching with a default, so a failing helper falls
 * back to a default value instead of ending the evaluation.
 */
package com.pritevo.app.proactive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.MedicationCoverage
import com.pritevo.app.medication.MedicationMissCounter
import com.pritevo.app.presence.PresenceTracker
import com.pritevo.app.ui.ChatVisibility
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Holds twelve trigger source types; a set compares by enum identity, so listing a type twice
 * would change nothing.
 */
val FREE_TEXT_TRIGGER_TYPES = setOf(
    TriggerSourceType.MORNING_WELLNESS_CHECKIN,
    TriggerSourceType.JOURNAL_FOLLOWUP,
    TriggerSourceType.JOURNAL_PATTERN,
    TriggerSourceType.MEAL_CHECK,
    TriggerSourceType.HYDRATION_PATTERN_CHECK,
    TriggerSourceType.SLEEP_CHECK,
    TriggerSourceType.ACTIVITY_SUGGESTION,
    TriggerSourceType.MORNING_WAKE,
    TriggerSourceType.HOMECOMING_CHECK,
    TriggerSourceType.COMFORT_OFFER,
    TriggerSourceType.MEAL_PREP,
    TriggerSourceType.SCAM_CALL_FOLLOWUP,
)

/**
 * Weaves a morning remark into the wellness message when last night's sleep
 * check expired or there was screen/app activity between midnight and 6 a.m.
 */
private suspend fun augmentMorningWellnessMessage(
    context: Context,
    candidate: TriggerCandidate,
): TriggerCandidate {
    val db = NareaDatabase.get(context)
    val triggerDao = db.triggerCandidateDao()
    val today = LocalDate.now(ZoneId.systemDefault())
    // Both bounds are local midnights from atStartOfDay, so the span stays correct on days that
    // are 23 or 25 hours long.
    val yesterdayStart = today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val yesterdayEnd = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // Signal 1: last night's sleep check expired untouched.
    val sleepCheck = triggerDao.findAllBySourceReference(
        TriggerSourceType.SLEEP_CHECK, "sleep_check"
    ).firstOrNull { it.scheduledAt >= yesterdayStart && it.scheduledAt < yesterdayEnd + 4 * 3_600_000L }
    // The window runs from yesterday 00:00 up to today 04:00, so a check scheduled at 23:30 or
    // 03:59 counts but one at 04:00 does not; only the first match is looked at, and with no match
    // sleepCheck is null and the signal is false.
    val sleepCheckMissed = sleepCheck?.status == com.pritevo.app.proactive.TriggerStatus.EXPIRED

    // Signal 2: activity (screen/app use) in the early hours after yesterday.
    val hadNighttimeActivity = db.activityEventDao().since(yesterdayEnd)
        .filter { it.eventType == "SCREEN_ON" || it.eventType == "APP_RESUME" }
        .any {
            val hour = Instant.ofEpochMilli(it.timestamp)
                .atZone(ZoneId.systemDefault()).hour
            hour in 0..5
        }

    // When neither signal yields a remark, the candidate is returned as it was, without a copy.
    val remark = MorningRemark.forSignals(sleepCheckMissed, hadNighttimeActivity)
        ?: return candidate
    // The same remark goes into both the spoken and the visual text; every other field is kept by
    // copy.
    return candidate.copy(
        spokenMessage = MorningRemark.weave(candidate.spokenMessage, remark),
        visualMessage = MorningRemark.weave(candidate.visualMessage, remark),
    )
}

/** Maps a health trigger type to its journal event type, or null for other types. */
fun journalEventTypeFor(sourceType: TriggerSourceType): String? = when (sourceType) {
    TriggerSourceType.MEAL_CHECK -> "meal_check"
    TriggerSourceType.HYDRATION_PATTERN_CHECK -> "hydration_check"
    // Only these three types map; any other type, including MEAL_PREP or MORNING_WAKE, yields
    // null.
    TriggerSourceType.SLEEP_CHECK -> "sleep_check"
    else -> null
}

/**
 * Decides, when a trigger's alarm fires, whether and how its check-in reaches the host: the host
 * policy first (consent, quiet windows, away state, time of day, the daily cap), then a busy phone
 * and the host's own turn, then the channel [DeliverySelector] picks. A delivered check that wants
 * an answer gets its open [ProactiveInteraction] and an armed [ProactiveVoiceLadder].
 */
object ProactiveEngine {

    /** Statuses after which a trigger is not delivered again. */
    private val SETTLED = setOf(TriggerStatus.DELIVERED, TriggerStatus.EXPIRED, TriggerStatus.SUPPRESSED)

    /**
     * The same id creates the channel and builds each notification in postCard, so the two must
     * stay equal.
     */
    private const val CHANNEL_ID = "narea_proactive"

    /**
     * Every effect is a database write, a log entry or a delivery, and nothing is returned. A
     * settled status makes a repeated alarm do nothing, while DEFERRED is not settled, so calling
     * again later re-runs every gate.
     */
    suspend fun evaluate(context: Context, triggerId: String) {
        val app = context.applicationContext
        val db = NareaDatabase.get(app)
        val dao = db.triggerCandidateDao()
        // A trigger id with no stored row ends the call silently.
        val stored = dao.get(triggerId) ?: return
        if (stored.status in SETTLED) return
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val candidate = if (stored.sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN) {
            // If the augmentation throws, the stored text is used. From here on, the possibly
            // woven candidate is what gets written back.
            runCatching { augmentMorningWellnessMessage(app, stored) }.getOrDefault(stored)
        } else {
            stored
        }
        val type = candidate.sourceType
        val ref = candidate.sourceReferenceId

        // The host policy, on the host's own clock.
        val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        // The first consent row whose scope equals the category is used; with no row, or a failing
        // query, the policy gets null.
        val consent = runCatching { db.hostConsentDao().all() }.getOrDefault(emptyList())
            .firstOrNull { it.scope == candidate.category }
        val deliveredToday = dao.deliveredTodayCount(candidate.category, startOfDay)
        // With no source reference the rejection query is skipped and the value is false.
        val rejectedToday = ref != null && dao.wasRejectedToday(type, ref, startOfDay)
        // Windows are looked up at the earlier of now and the scheduled time, so a check due at
        // 21:50 but evaluated at 22:10 is judged at 21:50.
        val windows = runCatching { db.quietWindowDao().active(minOf(now, candidate.scheduledAt)) }
            .getOrDefault(emptyList())
        val away = runCatching { PresenceTracker.isAway(app) }.getOrDefault(false)
        val offHome = runCatching { PresenceTracker.offHomeNetworkNow(app) }.getOrDefault(false)
        val floor = runCatching { HouseRulesLocal.morningFloorMinute(app) }.getOrNull()
        val clock = LocalTime.now(zone)
        // Kept as a local function so the same inputs can be re-run with awayFromHome false, to
        // learn whether being away alone caused the verdict.
        fun policy(awayFromHome: Boolean) = PolicyEvaluator.evaluate(
            candidate, consent, deliveredToday, rejectedToday, clock, windows,
            awayFromHome, offHome, now, floor, zone,
        )
        var status = policy(away)
        // A morning check held back off the home network is asked after all once the hold is capped.
        if (status == TriggerStatus.DEFERRED && AwaySuppression.shouldHold(type, away, offHome) &&
            MorningCheckGuard.holdCapped(type, MorningCheckGuard.heldSinceFor(app, triggerId, type, away, offHome, now), now)
        ) {
            status = TriggerStatus.ELIGIBLE
        }
        // The quiet verdict is worked out in every case but only feeds the logs, the defer notes
        // and the not-asked reason; it does not change the status.
        val verdict = QuietGuard.decide(type, windows, floor, now, candidate.scheduledAt, zone, ref)
        if (status != TriggerStatus.ELIGIBLE) {
            dao.upsert(candidate.copy(status = status))
            if (verdict.quiet) {
                runCatching {
                    val until = verdict.until
                    // The window-specific entry needs a non-floor, SUPPRESSED verdict with a known
                    // end time; any other quiet case gets the generic entry.
                    DecisionLog.record(
                        app,
                        if (!verdict.byFloor && status == TriggerStatus.SUPPRESSED && until != null) {
                            DecisionLog.suppressedByQuiet(type.name, candidate.scheduledAt, verdict.windowKind?.name ?: "?", until, zone)
                        } else {
                            DecisionLog.quietGuardBlocked(type.name, status.name, verdict.reason ?: "stil")
                        },
                    )
                }
            }
            // A deferred check keeps its schedule and notification, and only types silent until
            // their deadline note why they were held.
            if (status == TriggerStatus.DEFERRED) {
                if (MorningCheckEscalation.silentUntilDeadline(type)) {
                    runCatching {
                        MorningCheckGuard.notes(app).noteDefer(
                            triggerId,
                            MorningCheckGuard.deferReason(verdict.quiet, verdict.byFloor, AwaySuppression.shouldHold(type, away, offHome), false),
                            now,
                        )
                    }
                }
            } else {
                // The policy is re-run without away only when the host is away; otherwise null is
                // passed.
                val awayWasCause = QuestionOutcomeCodes.awayWasCause(status, if (away) policy(false) else null)
                QuestionOutcomeCodes.reasonForNotAsked(status, verdict.quiet, verdict.byFloor, awayWasCause)?.let { reason ->
                    QuestionOutcomeReporter.report(app, triggerId, type, QuestionOutcome.ONDERDRUKT, reason, candidate.scheduledAt)
                }
                // Any other blocking status retires the schedule and removes the shown
                // notification, so the check is not asked again.
                runCatching { TriggerScheduler(app).cancel(candidate) }
                CheckNotification.cancel(app, triggerId)
            }
            runCatching { DeliveryJournal.record(app, triggerId, "beleid: ${status.name}" + (verdict.reason?.let { " ($it)" } ?: "")) }
            return
        }

        // A check that no longer needs asking closes before anything is said.
        val covered = type == TriggerSourceType.MEDICATION &&
            runCatching { MedicationCoverage.isCovered(app, candidate) }.getOrDefault(false)
        val optedOut = runCatching { DomainOptOut.blocks(app, type, candidate.spokenMessage) }.getOrDefault(false)
        val sameTopic = if (type == TriggerSourceType.MEDICATION) null else
            runCatching { SameTopicGate.find(app, candidate, now, candidate.scheduledAt) }.getOrNull()
        val afterGoodnight = type == TriggerSourceType.SLEEP_CHECK &&
            runCatching { GoodnightSleepGate.goodnightSpokenRecently(dao, now) }.getOrDefault(false)
        val guard = ReaskGuard.decide(type, covered, sameTopic != null, optedOut)
        if (guard != ReaskGuard.Verdict.PROCEED || afterGoodnight) {
            // A recent goodnight wins over the guard verdict and stores SUPPRESSED; other closures
            // store EXPIRED. Both are settled, so the check is not retried.
            dao.upsert(candidate.copy(status = if (afterGoodnight) TriggerStatus.SUPPRESSED else TriggerStatus.EXPIRED))
            CheckNotification.cancel(app, triggerId)
            runCatching {
                if (guard == ReaskGuard.Verdict.CLOSE_SAME_TOPIC) DecisionLog.record(app, DecisionLog.expiredSameTopic(type.name))
                DeliveryJournal.record(app, triggerId, "niet gesteld: ${if (afterGoodnight) "welterusten al gezegd" else guard.name}")
            }
            return
        }

        val chatVisible = ChatVisibility.isVisible
        val idleOrLocked = PhoneIdleState.isIdleOrLocked(app)
        val channel = DeliverySelector.select(candidate, chatVisible, PhoneBusy.isInCall(app), idleOrLocked)

        // A silent card makes no sound, so it skips the busy-phone and host-turn holds.
        if (channel != DeliveryChannel.SILENT_CARD) {
            // A phone in use holds a spoken check back, unless it would lapse by waiting.
            val busy = PhoneBusy.check(app, type, ref)
            if (busy != null) {
                val expires = DeferUntilFree.expiresAt(type, candidate.scheduledAt, ref, zone)
                // If the check would expire before the phone is free, it is closed now and
                // reported as not asked; otherwise it is deferred for a later evaluate.
                if (PhoneBusy.lapsesWhileBusy(type, now, expires)) {
                    dao.upsert(candidate.copy(status = TriggerStatus.EXPIRED))
                    QuestionOutcomeReporter.report(app, triggerId, type, QuestionOutcome.ONDERDRUKT, OutcomeReason.TELEFOON_BEZET, candidate.scheduledAt)
                    runCatching { DecisionLog.record(app, DecisionLog.expiredBusy(type.name)) }
                } else {
                    dao.upsert(candidate.copy(status = TriggerStatus.DEFERRED))
                    if (MorningCheckEscalation.silentUntilDeadline(type)) {
                        runCatching {
                            MorningCheckGuard.notes(app).noteDefer(triggerId, MorningCheckGuard.deferReason(false, false, false, true), now)
                        }
                    }
                    runCatching { DecisionLog.record(app, DecisionLog.deferredBusy(type.name, busy == PhoneBusy.Busy.IN_CALL)) }
                }
                return
            }
            // The host's own turn in the chat goes first.
            if (!TurnGate.mayDeliverNow(type, ref, now)) {
                // Unlike the busy path, no morning defer note is written here.
                dao.upsert(candidate.copy(status = TriggerStatus.DEFERRED))
                runCatching { DecisionLog.record(app, DecisionLog.deferredHostTurn(type.name, channel.name)) }
                return
            }
        }

        // If phrasing fails, the unphrased candidate is delivered instead.
        val phrased = runCatching { CheckPhrasing.phraseAndStore(app, dao, candidate) }.getOrDefault(candidate)
        val expectsAnswer = ProactiveAnswerExpectation.expectsAnswer(
            type, phrased.interactionOptions.isNotEmpty(), phrased.spokenMessage,
        )
        // The interaction exists before the popup or the chat reads it.
        if (expectsAnswer && MorningCheckOwner.writesInteractionRow(channel, type)) {
            // nameUUIDFromBytes is deterministic, so re-evaluating the same trigger gives the same
            // id, and the REPLACE upsert overwrites the row instead of adding a second one.
            db.proactiveInteractionDao().upsert(
                ProactiveInteraction(
                    id = UUID.nameUUIDFromBytes(triggerId.toByteArray()).toString(),
                    triggerId = triggerId,
                    state = InteractionState.AWAITING_RESPONSE,
                    validResponses = phrased.interactionOptions.map { it.id },
                    createdAt = now,
                ),
            )
        }

        var popupShown = false
        when (channel) {
            DeliveryChannel.OVERLAY -> {
                // If planning the session fails, the popup opens for this trigger alone.
                val ids = runCatching {
                    val pool = ProactiveSessionPlanner.gather(
                        dao, db.proactiveInteractionDao(), ProactiveVoiceLadder.armedForSession(app),
                    )
                    ProactiveSessionPlanner.plan(
                        phrased, pool.waiting, pool.openUnanswered, now,
                        runCatching { PresenceTracker.homecomingAt(app, now) }.getOrNull(), away,
                        ProactiveVoiceLadder.allArmed(app).associate { it.triggerId to it.lastSpokenAt },
                    )
                }.getOrDefault(listOf(triggerId))
                // popupShown becomes true only on this branch, so every other channel passes false
                // to the reached check.
                popupShown = ProactiveOverlayActivity.launchForSession(app, ids)
            }
            DeliveryChannel.VOICE_REPEAT ->
                if (expectsAnswer) {
                    ProactiveVoiceListenService.speakAndListen(app, triggerId)
                } else {
                    VoiceRepeatDelivery.deliver(app, phrased)
                }
            DeliveryChannel.IN_CHAT -> {
                // A missing inject hook, or any result other than true, counts as not accepted.
                val accepted = ChatVisibility.injectMessage
                    ?.invoke(phrased.visualMessage, phrased.spokenMessage, type.name, phrased.contextJson.orEmpty()) == true
                if (!accepted) {
                    // The phrased text is stored as DEFERRED and the call ends before the ladder
                    // or DELIVERED. The interaction row written above is not removed here.
                    dao.upsert(phrased.copy(status = TriggerStatus.DEFERRED))
                    runCatching { DecisionLog.record(app, DecisionLog.deferredInChat(type.name)) }
                    return
                }
                ChatDeliveredChecks.record(app, triggerId)
            }
            DeliveryChannel.NOTIFICATION, DeliveryChannel.SILENT_CARD -> {
                postCard(app, phrased, silent = channel == DeliveryChannel.SILENT_CARD)
                if (MorningCheckOwner.marksPendingReplay(channel, type)) PendingMorningWellnessCheckIn.mark(app)
            }
        }

        // Only answer-expecting checks on a channel other than the silent card arm the voice
        // ladder; misses are counted only for medication with a reference, and are 0 otherwise.
        if (expectsAnswer && channel != DeliveryChannel.SILENT_CARD) {
            val misses = if (type == TriggerSourceType.MEDICATION && ref != null) {
                runCatching { MedicationMissCounter.consecutiveMisses(app, ref) }.getOrDefault(0)
            } else {
                0
            }
            ProactiveVoiceLadder.arm(app, triggerId, type, now, now, misses)
        }
        // Delivering a goodnight closes pending sleep checks, clears their ladders and retires
        // their schedules.
        if (type == TriggerSourceType.GOODNIGHT) {
            val scheduler = TriggerScheduler(app)
            runCatching {
                GoodnightSleepGate.closeSleepChecks(
                    dao, ProactiveVoiceLadder.allArmed(app), app, now,
                    clearLadder = { ProactiveVoiceLadder.clear(app, it) },
                    retire = { scheduler.cancel(it) },
                )
            }
        }
        // DELIVERED is written only after the channel has taken the check, which settles the
        // trigger against repeat alarms.
        dao.upsert(phrased.copy(status = TriggerStatus.DELIVERED))
        if (QuestionOutcomeCodes.reached(channel, popupShown, false)) {
            QuestionOutcomeReporter.report(app, triggerId, type, QuestionOutcome.GESTELD)
        }
        runCatching { DeliveryJournal.record(app, triggerId, "geleverd via ${channel.name}") }
    }

    /** The check as a notification; tapping it opens the popup. A silent card makes no sound. */
    private fun postCard(context: Context, candidate: TriggerCandidate, silent: Boolean) {
        // Channels exist only from Android O. Creating one with an existing id again does not
        // reset it; at most its name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.proactive_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = context.getString(R.string.proactive_notification_channel_description) },
            )
        }
        // The request code is the trigger id's hash, and FLAG_UPDATE_CURRENT lets a re-posted
        // check replace the extras of the same pending intent. Android 12 and later require the
        // mutability flag.
        val open = PendingIntent.getActivity(
            context,
            candidate.id.hashCode(),
            Intent(context, ProactiveOverlayActivity::class.java)
                .putExtra(ProactiveOverlayActivity.EXTRA_INTERACTION_TRIGGER_IDS, arrayOf(candidate.id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A blank candidate title falls back to the generic title string.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_narea)
            .setContentTitle(candidate.title.ifBlank { context.getString(R.string.proactive_notification_title) })
            .setContentText(candidate.visualMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(candidate.visualMessage))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setSilent(silent)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The id is the trigger id's hash, the one CheckNotification cancels.
        runCatching { NotificationManagerCompat.from(context).notify(candidate.id.hashCode(), notification) }
    }
}
