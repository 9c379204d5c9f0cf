package com.pritevo.app.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pritevo.app.R
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.memory.HostPersonFacts
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.DayCheckShiftAction
import com.pritevo.app.proactive.HostQuietWindows
import com.pritevo.app.proactive.HouseRulesLocal
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.ui.ExternalActivityGuard
import com.pritevo.app.voicemessage.VoiceMessageBrake
import com.pritevo.app.voicemessage.VoiceMessageCache
import com.pritevo.app.voicemessage.VoiceMessageMiss
import com.pritevo.app.voicemessage.VoiceMessagePlayer
import com.pritevo.app.voicemessage.VoiceMessageResolver
import com.pritevo.app.wellness.MorningWellnessReport
import java.io.File

/**
 * Carries out the actions a [CompanionReply] asks for: the morning wellness record, quiet and rest
 * windows, voice messages, family alerts, standing facts, and opening the dialer for a call or an
 * emergency number.
 */
object ReplyActions {

    /**
     * @param afterReply when non-null, the recording follow-up and the family alert are appended
     *   here instead of running immediately, so the caller can run them later.
     * @param recordMorning the morning-wellness recorder; runs first.
     * @param unconfirmedUrgent when set, the morning record, quiet/rest windows and standing facts
     *   are skipped.
     * @return whether anything acted.
     */
    suspend fun apply(
        context: Context,
        reply: CompanionReply,
        say: suspend (String) -> Unit,
        afterReply: MutableList<suspend () -> Unit>? = null,
        playRecording: suspend (File) -> Unit = { file -> VoiceMessagePlayer().playAndAwait(file) },
        awaitAlertCancel: suspend () -> Boolean = { false },
        crisis: CrisisSession? = null,
        hostText: String? = null,
        unconfirmedUrgent: Boolean = false,
        recordMorning: suspend (Context, CompanionReply) -> Boolean =
            { c, r -> MorningWellnessReport.record(c, r) },
    ): Boolean {
        var acted = false
        // A recorder that throws counts as not acted and does not stop the remaining actions.
        if (!unconfirmedUrgent && runCatching { recordMorning(context, reply) }.getOrDefault(false)) acted = true
        if (!unconfirmedUrgent && reply.quietRequest != null && HostQuietWindows.apply(
                context,
                reply.quietRequest,
                reply.quietUntilIso,
                reply.quietReason,
            )
        ) {
            acted = true
        }
        if (!unconfirmedUrgent && reply.restRequest != null && HostQuietWindows.applyRest(
                context,
                reply.restRequest,
                reply.restUntilIso,
            )
        ) acted = true

        // This block runs even when unconfirmedUrgent is set; only the morning record, the quiet
        // and rest windows and the standing facts are gated by it.
        if (wantsRecording(reply) || reply.familyAlert != null) {
            // Deferred to the caller when afterReply is given, otherwise run right away.
            val deferred = afterReply != null
            val work: suspend () -> Unit = {
                if (wantsRecording(reply)) {
                    // A deferred play skips the spoken announcement and goes straight to the
                    // audio.
                    playVoiceMessage(context, reply, say, playRecording,
                        announce = !deferred, crisis = crisis, hostText = hostText)
                }
                reply.familyAlert?.let { FamilyAlert.send(context, it, say, awaitAlertCancel) }
            }
            if (afterReply != null) afterReply.add(work) else work()
            // Counts as acted once the work is queued or run, even if no recording is found or the
            // brake blocks it.
            acted = true
        }
        if (!unconfirmedUrgent && applyStanding(context, reply)) acted = true

        // An emergency dial outranks callTarget. When the sanitized number is non-null the method
        // returns here, so callTarget is never dialed in the same reply.
        EmergencyDial.sanitize(reply.emergencyDial)?.let {
            return dialEmergency(context, it) || acted
        }
        // A blank or missing target ends here with whatever already acted.
        val target = reply.callTarget?.takeIf { it.isNotBlank() } ?: return acted
        return openDialer(context, target, say) || acted
    }

    /**
     * Stores the standing facts a reply carries: a day check shift, house rules and a person fact.
     * Each store is best-effort; a failure counts as not acted.
     */
    suspend fun applyStanding(context: Context, reply: CompanionReply): Boolean {
        var acted = false
        reply.dayCheckShift?.let {
            // Each standing store runs on its own; one succeeding or failing does not skip the
            // others.
            if (runCatching { DayCheckShiftAction.apply(context, it) }.getOrDefault(false)) acted = true
        }
        reply.houseRule?.let {
            if (runCatching { HouseRulesLocal.apply(context, it) }.getOrDefault(false)) acted = true
        }
        reply.houseRules?.let {
            if (runCatching { HouseRulesLocal.sync(context, it) }.getOrDefault(false)) acted = true
        }
        reply.rememberPerson?.let {
            if (runCatching { HostPersonFacts.store(context, it) }.getOrDefault(false)) acted = true
        }
        return acted
    }

    fun wantsRecording(reply: CompanionReply): Boolean =
        !reply.voiceMessageFrom.isNullOrBlank() || !reply.voiceSituation.isNullOrBlank()

    /**
     * Plays the cached voice message the reply asks for, unless the shared [VoiceMessageBrake]
     * blocks it. A repeat asked for by the host (or by the [crisis] session) is passed to the brake.
     *
     * @param announce whether to say whose message is playing before the audio.
     * @return whether a recording actually played.
     */
    internal suspend fun playVoiceMessage(
        context: Context,
        reply: CompanionReply,
        say: suspend (String) -> Unit,
        playRecording: suspend (File) -> Unit,
        announce: Boolean,
        crisis: CrisisSession? = null,
        hostText: String? = null,
    ): Boolean {
        val app = context.applicationContext
        val index = VoiceMessageCache.index(app)
        // A blank sender is treated as no sender, so a miss falls back to the generic "no message"
        // line.
        val from = reply.voiceMessageFrom?.takeIf { it.isNotBlank() }
        val picked = VoiceMessageResolver.pick(index, from, reply.voiceSituation)
        if (picked == null) {
            // No match: say so instead of staying silent.
            val line = from?.let {
                // The miss sentence is built from the member names present in the cache index.
                VoiceMessageMiss.sentence(it, index.map { m -> m.memberName })
            } ?: app.getString(R.string.companion_voice_message_none)
            say(line)
            return false
        }
        // The same timestamp goes to the brake check, markPlayed and the crisis session, so all
        // three agree on one moment.
        val now = System.currentTimeMillis()
        // The crisis session's repeat flag is used when one is given; hostText is parsed only as
        // the fallback.
        val host = crisis?.repeatRequested ?: CrisisMode.asksRepeat(hostText)
        val approval = VoiceMessageBrake.shared.check(picked.id, now, host, crisis)
        // When blocked, nothing is announced or marked as played.
        if (approval is VoiceMessageBrake.Verdict.Blocked) {
            // A suppressed play is still logged as a decision.
            runCatching { DecisionLog.record(app, CrisisMode.recordingBrakeLog(picked.id, approval.playedAt)) }
            return false
        }
        if (announce) {
            say(app.getString(R.string.companion_voice_message_playing, picked.memberName))
        }
        // Marked before playback starts, so a recording that fails while playing still counts
        // against the brake.
        VoiceMessageBrake.shared.markPlayed(picked.id, now)
        crisis?.notePlayedRecording(picked.id, now)
        playRecording(VoiceMessageCache.fileFor(app, picked.id))
        return true
    }

    private suspend fun openDialer(context: Context, target: String, say: suspend (String) -> Unit): Boolean {
        val app = context.applicationContext
        // Emergency numbers go to the emergency dialer first.
        val emergency = EmergencyDial.route(target)
        if (emergency is EmergencyDial.Route.Emergency) return dialEmergency(app, emergency.number)
        // Never dial the companion's own device.
        if (CompanionIdentity.isSelf(app, target)) return false
        // Emergency routes already returned above; that branch only keeps the when exhaustive.
        val number = when (emergency) {
            is EmergencyDial.Route.Number -> emergency.number
            is EmergencyDial.Route.Lookup -> ContactsLookup.findNumber(app, emergency.name)
            is EmergencyDial.Route.Emergency -> emergency.number
        }
        // With no number found, the host is asked for one in the host's language and nothing is
        // launched.
        if (number == null) {
            say(HostLanguage.pick(
                "Ik kon geen nummer vinden voor ${target}. Kun je het telefoonnummer noemen?",
                "I couldn't find a number for ${target}. Could you tell me the phone number?",
            ))
            return false
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Mark the dialer as an external activity launch before starting it.
        ExternalActivityGuard.markLaunchingExternalActivity()
        // The overlay is closed only after the dialer launched; a failed start returns false and
        // leaves it showing.
        return runCatching { app.startActivity(intent) }.isSuccess
            .also { launched ->
                if (launched) runCatching { ProactiveOverlayActivity.finishIfShowing() }
            }
    }

    /**
     * Opens the dialer with the sanitized emergency number from [raw] filled in, without placing
     * the call, and records the handover in the decision log.
     */
    fun dialEmergency(context: Context, raw: String?): Boolean {
        // A null or unsanitizable number returns false without launching anything.
        val number = EmergencyDial.sanitize(raw) ?: return false
        val app = context.applicationContext
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(EmergencyDial.telUri(number)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ExternalActivityGuard.markLaunchingExternalActivity()
        return runCatching { app.startActivity(intent) }.isSuccess
            .also { launched ->
                if (launched) {
                    // The handover is logged only after a successful launch; a logging failure
                    // does not change the result.
                    runCatching { DecisionLog.record(app, DecisionLog.emergencyDialReady(number)) }
                    // As in openDialer: close the overlay once the dialer is open.
                    runCatching { ProactiveOverlayActivity.finishIfShowing() }
                }
            }
    }
}
