package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.wellness.MorningDayFacts
import com.pritevo.app.wellness.MorningGreeting
import com.pritevo.app.wellness.MorningTips
import java.time.LocalDate

object ProactiveVoiceAnswerFlow {

    /**
     * With no transcript, nothing is recorded and lines() yields an empty list, so morningTurns
     * becomes null.
     */
    private var sessionTranscript: SessionTranscript? = null

    internal val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING

    /**
     * Interação matinal de bem-estar — DOIS turnos de escuta:
     *   a frase do trigger (sono)    → janela de escuta
     *   a pergunta de como se sente  → janela de escuta independente
     * A companion responde UMA vez a AMBAS as respostas juntas; depois o fecho
     * junta essa resposta aos factos do dia e à tip.
     * Devolve `true` quando a primeira resposta fica vazia.
     */
    private suspend fun askMorningWellness(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        say: suspend (String) -> Unit,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String?) -> Unit,
    ): Boolean {
        // Primeira pergunta: a frase do trigger.
        say(trigger.spokenMessage)
        onStatusChanged(STATUS_LISTENING)

        val sleep = listenOnce(
            context,
            maxNoSpeechMs = SessionTurn.noSpeechMsFor(trigger.sourceType, trigger.sourceReferenceId),
            maxShortForeignCounts = SessionTurn.shortForeignCounts(trigger.sourceType, trigger.sourceReferenceId),
            autoResolveOpener = true,
        )

        // Texto urgente ouvido é escalado de imediato.
        sleep.urgentTextOrNull()?.let { urgent ->
            escalateUnconfirmedUrgent(context, trigger, urgent)
        }

        // Urgent text was escalated above, before this blank check, so it is escalated even when
        // this returns true and the flow stops here.
        val sleepAnswer = sleep.transcriptOrNull()

        onStatusChanged(STATUS_THINKING)

        // Sem resposta → NÃO insistimos.
        if (sleepAnswer.isNullOrBlank()) return true

        // Regista cada resposta assim que a ouvimos.
        sessionTranscript?.host(
            sleepAnswer,
            urgentInCommittedText = sleep.urgentTextOrNull() != null,
        )

        // Segunda pergunta da sequência: como o host se sente.
        // Mesma janela de escuta e mesmas regras.
        val mood = MorningGreeting.feelingQuestion(LocalDate.now().toEpochDay().toInt())
        // The question is shown before it is spoken, so the screen matches the audio.
        onQuestionChanged(mood)
        say(mood)
        onStatusChanged(STATUS_LISTENING)
        val moodHeard = listenOnce(
            context,
            maxNoSpeechMs = SessionTurn.noSpeechMsFor(trigger.sourceType, trigger.sourceReferenceId),
            maxShortForeignCounts = SessionTurn.shortForeignCounts(trigger.sourceType, trigger.sourceReferenceId),
            autoResolveOpener = true,
        )
        moodHeard.urgentTextOrNull()?.let { urgent ->
            escalateUnconfirmedUrgent(context, trigger, urgent)
        }
        val moodAnswer = moodHeard.transcriptOrNull()

        onStatusChanged(STATUS_THINKING)

        // Ambas as respostas juntas → uma leitura.
        val moodTurn = moodAnswer?.takeIf { it.isNotBlank() }
        // sleepAnswer is already non-blank here, so only the mood turn can drop out: "slept badly"
        // plus a blank mood gives "slept badly".
        val combined = listOfNotNull(sleepAnswer.takeIf { it.isNotBlank() }, moodTurn)
            .joinToString(" ")
        moodTurn?.let {
            sessionTranscript?.host(
                it,
                urgentInCommittedText = moodHeard.urgentTextOrNull() != null,
            )
        }

        val lines = sessionTranscript?.lines().orEmpty()
        // Turnos da sessão para o fecho matinal; lista vazia → null.
        val morningTurns = SessionTranscript.morningCloseTurns(lines)
            .takeIf { it.isNotEmpty() }
        // Urgency heard in either turn marks the whole reply, even if the other turn was calm.
        val urgentDetected = sleep.urgentTextOrNull() != null || moodHeard.urgentTextOrNull() != null
        val reply = askCompanionReply(
            context, combined, trigger.spokenMessage, say,
            orderedTurns = morningTurns,
            unconfirmedUrgent = urgentDetected,
        )
        val line = reply.text
        // Com o host em sofrimento não acrescentamos os factos do dia nem a tip.
        val facts = if (reply.hostDistressed) {
            null
        } else {
            // A failure building the facts only drops them from the closing line; the reply is
            // still spoken.
            runCatching { MorningDayFacts.lineFor(context) }.getOrNull()
        }
        val tip = if (reply.hostDistressed) {
            null
        } else {
            runCatching { MorningTips.lineFor(context) }.getOrNull()
        }
        val reply2 = line.trimEnd().takeIf { it.isNotBlank() }
        // Blank parts are skipped, so the reply, facts and tip are joined by single spaces with no
        // gaps.
        val spoken = listOfNotNull(reply2, facts, tip).joinToString(" ")
        say(spoken)
        // A tip só conta como gasta depois de dita.
        if (tip != null) MorningTips.markSpoken(context)
        finish(context, db, trigger, interaction, combined, spoken, urgentDetected)
        // false means the first answer was heard, even when the mood answer was blank.
        return false
    }
}
