package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CloudCompanionEngine
import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.voicemessage.VoiceMessageCache
import java.io.File
import java.time.LocalTime

/**
 * All state lives in this single object, so it is shared across every call in the process.
 */
object ProactiveVoiceAnswerFlow {

    /** Acties die na het uitspreken van een antwoord worden uitgevoerd. */
    private var afterSpeech: List<suspend () -> Unit>? = null

    /**
     * Vraagt of de bewoner een waarschuwing annuleert. Is er niets ingesteld, dan luistert
     * [askCompanionReply] zelf kort naar een annulering.
     */
    private var alertCancel: (suspend () -> Boolean)? = null

    /** Wordt gezet zodra een antwoord aangeeft dat de bewoner in nood klinkt. */
    private var distressHeard = false

    /** Speelt een opgenomen bericht af en keert terug als het klaar is. */
    private var recordingPlayer: (suspend (File) -> Unit)? = null

    /** De lopende crisissessie, of `null` als er geen crisis actief is. */
    @Volatile private var crisis: CrisisSession? = null

    /** Het transcript van de lopende sessie. */
    private var sessionTranscript: SessionTranscript? = null

    /** De ids van de triggers die deze sessie hebben gestart. */
    private var sessionTriggerIds: List<String> = emptyList()

    /**
     * Vraagt de companion om een antwoord op [userText], voert de acties uit het antwoord uit
     * en bouwt de tekst die uitgesproken wordt.
     */
    private suspend fun askCompanionReply(
        context: Context,
        userText: String,
        triggerQuestion: String,
        say: suspend (String) -> Unit,
        singleTurnCheck: Boolean,
        turnsOverride: List<CompanionMessage>?,
        unconfirmedUrgent: Boolean,
    ): CheckReply {
        // These start empty and are only filled in by a successful reply, so a failed engine call
        // returns answered = null and distressed = false.
        var checkAnswered: Boolean? = null
        var hostDistressed = false
        var distressKind: String? = null
        var crisisStep: String? = null
        var crisisQuestion: String? = null
        val app = context.applicationContext
        val reminderScheduler = ReminderScheduler(app)
        val agenda = CommitmentBackedAgendaRepository(
            NareaDatabase.get(app).commitmentDao(),
            reminderScheduler,
            app,
        )
        val engine = CloudCompanionEngine(
            displayNameProvider = { Profile.name(app).takeIf { it.isNotBlank() } },
            agendaRepository = agenda,
            memberIdProvider = { HouseholdSession.memberId(app) },
            householdIdProvider = { HouseholdSession.householdId(app) },
            context = app,
            scheduleAlert = { title, epochMillis, insistent ->
                reminderScheduler.schedule(
                    AgendaItem("reminder_$epochMillis", title, epochMillis),
                    insistent = insistent,
                    silent = true,
                )
            },
            reportInquiry = { runCatching { engineHook(app).reportInquiryBlocking() } },
        )

            // Het transcript gaat als echte beurten mee, tenzij de aanroeper eigen beurten meegeeft.
            val turns = turnsOverride ?: SessionTranscript.turnsFor(sessionTranscript?.lines().orEmpty(), userText, triggerQuestion)
            // Caller-supplied turns are not added to the transcript, so the host's text is only
            // recorded when the transcript supplies the turns.
            if (turnsOverride == null) sessionTranscript?.host(userText, urgent = unconfirmedUrgent)
            val turn = CompanionTurn(
                hostText = userText,
                turns = turns,
                singleTurnCheck = singleTurnCheck,
                hostAnswered = true,
                // Loopt er al een crisissessie, dan gaat haar toestand mee.
                crisisPayload = crisis?.toRequestPayload(System.currentTimeMillis()),
            )
            Log.i("ProactiveVoiceAnswerFlow", "askCompanion: triggerQ='$triggerQuestion' userText='$userText' memberId=${HouseholdSession.memberId(app)} householdId=${HouseholdSession.householdId(app)}")
            val text = runCatching {
                val reply = engine.reply(turn)
                // Alleen na een geslaagde beurt wordt het rustvoorstel vergeten.
                if (singleTurnCheck) RestProposalMemory.clear()
                checkAnswered = reply.checkAnswered
                hostDistressed = reply.hostDistressed
                distressKind = reply.distressKind
                crisisStep = reply.crisisStep
                crisisQuestion = reply.crisisQuestion
                // Een mislukte herplanning breekt het antwoord niet af.
                reply.askAgainAt?.let { at -> runCatching { AskAgainLater.schedule(app, sessionTriggerIds.firstOrNull(), at) } }
                if (crisis == null && CrisisMode.startsCrisis(userText, reply.hostDistressed, reply.distressKind)) {
                    beginCrisis(app)
                    // If the voice message index cannot be read, the crisis still starts and notes
                    // the text with an empty list.
                    crisis?.noteHostText(userText, runCatching { VoiceMessageCache.index(app) }.getOrDefault(emptyList()))
                }
                crisis?.noteDistressKind(reply.distressKind)
                // Fouten bij het uitvoeren van de acties breken het antwoord niet af.
                runCatching {
                    val player = recordingPlayer
                    // An explicitly set alertCancel takes precedence; only without one does this
                    // flow listen for a cancellation itself.
                    val cancel: suspend () -> Boolean = alertCancel ?: { heardCancelWithin(app) }
                    // Without a recording player, the overload without one is called, so that
                    // argument is left out.
                    if (player != null) {
                        ReplyActions.apply(app, reply, say, afterSpeech, player, cancel, crisis, userText, unconfirmedUrgent)
                    } else {
                        ReplyActions.apply(
                            app, reply, say, afterSpeech,
                            alertCancel = cancel,
                            crisis = crisis,
                            userText = userText,
                            unconfirmedUrgent = unconfirmedUrgent,
                        )
                    }
                }
                // Eerst de maaltijdwoorden toetsen, daarna pas het dagdeel.
                if (!MealWordGuard.conflicts(triggerQuestion, reply.text)) {
                                        // The hour comes from the device's local clock, 0 to 23,
                                        // and is checked against the question, the host's answer
                                        // and the reply.
                                        if (DaypartGuard.conflicts(LocalTime.now().hour, triggerQuestion, userText, reply.text)) {
                        // Only the first 120 characters of the replaced reply are logged.
                        Log.w("ProactiveVoiceAnswerFlow", "dagdeel in antwoord past niet bij het uur, vervangen: '${reply.text.take(120)}'")
                                                app.getString(R.string.proactive_daypart_reply_fallback)
                    } else reply.text
                } else {
                    Log.w("ProactiveVoiceAnswerFlow", "maaltijd in antwoord botst met de vraag, vervangen: '${reply.text.take(120)}'")
                    app.getString(R.string.proactive_meal_reply_fallback)
                }
            }.onFailure { error ->
                Log.e("ProactiveVoiceAnswerFlow", "askCompanion failed for userText='$userText'", error)
            }.getOrDefault(
                HostLanguage.pick(
                    dutch = "Sorry, dat kon ik nu niet goed verwerken.",
                    english = "Sorry, I could not process that properly just now.",
                )
            )
            if (hostDistressed) distressHeard = true
            // This runs even when the engine call failed; then hostDistressed is false and
            // distressKind is null, so only the host's own words can start a crisis here.
            if (CrisisMode.startsCrisis(userText, hostDistressed, distressKind)) beginCrisis(app)
            crisis?.noteDistressKind(distressKind)

            // In crisismodus wordt het antwoord aangevuld met de crisisvraag.
            val session = crisis
            val spoken = if (session != null) CrisisMode.completeReply(text, crisisQuestion) else text
            session?.noteReply(spoken, null, crisisQuestion)

            // answered stays null when the engine fails, or when the reply leaves checkAnswered
            // null.
            return CheckReply(
                text = spoken,
                answered = checkAnswered,
                distressed = hostDistressed,
                distressKind = distressKind,
                crisisStep = crisisStep,
            )
        }

}
