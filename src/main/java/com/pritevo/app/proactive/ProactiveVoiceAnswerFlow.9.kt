package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile
import com.pritevo.app.memory.MemoryQuestionPicker
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.voicemessage.VoiceMessageCache

object ProactiveVoiceAnswerFlow {

    private const val TAG = "ProactiveVoiceAnswerFlow"

    // Transcript van de lopende sessie, of null.
    private var sessionTranscript: SessionTranscript? = null
    private var distressHeard = false

    internal val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING

    // Lopende crisissessie, of null.
    @Volatile
    private var crisis: CrisisSession? = null

    // Doorpraten na een proactieve vraag: luistert beurt voor beurt tot het budget op is,
    // de gebruiker stopt of afrondt, of er geëscaleerd wordt.
    private suspend fun followUp(
        context: Context, db: NareaDatabase, lastTriggerId: String,
        say: suspend (String) -> Unit, onStatusChanged: (VoiceFlowStatus) -> Unit,
    ): FollowUpEnd {
        var turns = 0
        var freeRepeatsLeft = 1
        // Wat Naréa het laatst zei.
        var lastSaid: String? = null
        // The hint is empty when the lookup throws or the stored message is null.
        val hint = lastTriggerId.let { id ->
            runCatching { db.triggerCandidateDao().get(id)?.spokenMessage }.getOrNull()
        }.orEmpty()
        val memoryStore = MemoryStore(db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
            db.memoryAuditDao(), userName = { Profile.name(context) },
            onlineSyncStateDao = db.onlineSyncStateDao())
        // Alleen een geheugenvraag stellen als SessionTurn dat toelaat.
        var memoryQuestion =
            if (SessionTurn.mayAskMemoryQuestion(distressHeard,
                    sessionTranscript?.lines()?.lastOrNull { !it.fromUser }?.text,
                    RestProposalMemory.pending() != null)) {
                // If picking fails, the session simply has no memory question.
                runCatching {
                    MemoryQuestionPicker.pick(memoryStore, db.memoryCandidateDao(), System.currentTimeMillis())
                }.getOrNull()
            } else null
        memoryQuestion?.let { question ->
            say(question.text)
            lastSaid = question.text
        }
        // The loop also keeps running past the normal budget while a rest proposal is still
        // pending.
        while (SessionTurn.mayFollowUp(turns, lastSaid) ||
            SessionTurn.mayFollowUpRest(turns, RestProposalMemory.pending() != null)) {
            onStatusChanged(STATUS_LISTENING)
            val heard = listenOnce(context)
            onStatusChanged(STATUS_THINKING)
            val spoken = heard.transcriptOrNull()
            val stopRequested = !spoken.isNullOrBlank() && ConversationClosers.isStop(spoken)
            // Ja/nee op precies de geheugenvraag gaat voor elke andere uitleg.
            val question = memoryQuestion
            // The memory question is cleared after a single listen. Only the first answer can be
            // read as yes or no. Any other answer falls through and is handled as a normal turn.
            if (question != null) {
                memoryQuestion = null
                // A stop request is never read as yes or no, so "stop" still ends the session
                // below.
                val confirmed = if (!spoken.isNullOrBlank() && !stopRequested) matchesYesNo(spoken) else null
                if (confirmed != null) {
                    val reply = context.getString(
                        MemoryQuestionPicker.answer(memoryStore, question, confirmed).reply)
                    say(reply); lastSaid = reply
                    // Skips turns++, so answering the memory question never uses up part of the
                    // turn budget.
                    continue
                }
            }
            // While a confirmation or a rest proposal is open, a short "okay" must count as the
            // answer and must not close the conversation.
            val acknowledged = !spoken.isNullOrBlank() &&
                !SessionTurn.awaitsConfirmation(lastSaid) &&
                RestProposalMemory.pending() == null &&
                ConversationClosers.isAcknowledgement(context, spoken)
            when (SessionTurn.followUpAction(heard, stopRequested, acknowledged)) {
                FollowUpAction.END_QUIETLY -> {
                    val why = if (heard is HeardResult.Unverified) "stem niet herkend" else "stilte"
                    Log.i(TAG, "doorpraten: gesprek klaar na beurt $turns ($why)")
                    return FollowUpEnd.SILENT
                }
                FollowUpAction.STOP_ASKED -> {
                    Log.i(TAG, "doorpraten: stopverzoek na beurt $turns, gesprek klaar")
                    return FollowUpEnd.STOPPED
                }
                FollowUpAction.ACKNOWLEDGED -> {
                    Log.i(TAG, "doorpraten: '$spoken' na beurt $turns, gesprek klaar")
                    return FollowUpEnd.ACKNOWLEDGED
                }
                FollowUpAction.ESCALATE_THEN_END -> {
                    // Noodzin zonder herkende stem: escaleren en zo nodig de crisismodus starten.
                    val last = runCatching { db.triggerCandidateDao().get(lastTriggerId) }.getOrNull()
                    escalateUnconfirmedUrgent(context, lastTriggerId, last?.sourceType, hint, spoken.orEmpty())
                    Log.i(TAG, "doorpraten: noodzin zonder herkende stem na beurt $turns, geëscaleerd")
                    // Checking crisis == null keeps a running crisis session from being started a
                    // second time.
                    if (crisis == null &&
                        CrisisMode.startsCrisis(spoken, false, null)) {
                        beginCrisis(context.applicationContext)
                        crisis?.noteHostText(spoken.orEmpty(),
                            runCatching { VoiceMessageCache.index(context) }.getOrDefault(emptyList()))
                        return crisisLoop(context, db, lastTriggerId, say, onStatusChanged)
                    }
                    return FollowUpEnd.SILENT
                }
                FollowUpAction.CONTINUE -> {
                    turns++
                    Log.i(TAG, "doorpraten: beurt $turns van 3")
                    MealReported.noteAnswer(context, spoken.orEmpty())
                    val reply = askCompanion(context, spoken.orEmpty(), hint, say, false)
                    say(reply)
                    lastSaid = reply
                    // Het eerste verzoek om herhaling telt niet als beurt.
                    if (SessionTurn.asksToRepeat(reply) && freeRepeatsLeft > 0) {
                        // This undoes the increment from the top of this branch. freeRepeatsLeft
                        // starts at 1, so only the first request to repeat is free.
                        freeRepeatsLeft--; turns--
                        Log.i(TAG, "doorpraten: niet verstaan, telt niet als beurt ($turns van 3)")
                    }
                    // This only logs. Whether the loop goes on is decided again by the loop
                    // condition.
                    if (!SessionTurn.mayFollowUp(turns) && SessionTurn.awaitsConfirmation(reply)) {
                        Log.i(TAG, "doorpraten: open vraag om akkoord, de popup wacht op het antwoord")
                    }
                }
            }
        }
        Log.i(TAG, "doorpraten: budget op, het gesprek verhuist naar het chatscherm")
        return FollowUpEnd.TO_CHAT
    }
}
