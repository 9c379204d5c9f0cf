package com.pritevo.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.AgendaConfirmItem
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.companion.EmergencyDial
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.memory.MemoryQuestion
import com.pritevo.app.memory.MemoryQuestionPicker
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.HostQuietWindows
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.util.matchesYesNo
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application, private val memoryStore: MemoryStore, private val api: NareaApi): AndroidViewModel(application) {

    val ctx: Application = application
    private var pendingMemoryQuestion: MemoryQuestion? = null
    private var pendingGroceryConfirmItems: List<StructuredGroceryItem>? = null
    private var pendingAgendaConfirmItem: AgendaConfirmItem? = null
    private var pendingMemoryId: String? = null
    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null

    // ---- Host quiet-window integration ------------------------------

    private fun openHostQuiet(reply: CompanionReply) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.apply(
                    ctx = ctx,
                    action = "start",
                    untilIso = reply.quietUntilIso,
                    reason = reply.quietReason,
                )
            } catch (t: Throwable) {
                // Falls back to the exception class name when the message is null.
                DecisionLog.record(
                    ctx,
                    DecisionLog.quietNotOpened(t.message ?: t.javaClass.simpleName),
                )
            }
        }
    }

    private fun closeHostQuiet() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.apply(
                    ctx = ctx,
                    action = "end",
                    untilIso = null,
                    reason = null,
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 24-hour clock in the device zone, e.g. 14:05 rather than 2:05.
     */
    private fun formatClock(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun parseLocalIsoToEpoch(iso: String): Long? = try {
        // An offset after '+' or a trailing 'Z' is cut off and the wall-clock time is read in the
        // device zone; a '-' offset stays in, parsing fails and null is returned.
        LocalDateTime.parse(iso.trim().substringBefore('+').substringBefore('Z').trim())
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    } catch (_: Throwable) {
        null
    }

    private fun deliverFamilyMessage(message: String) {
        // Without a household, the message is not sent and the user is told.
        val householdId = HouseholdSession.householdId(ctx)
        if (householdId == null) {
            addAndSpeak(str(R.string.companion_family_message_not_paired))
            return
        }
        viewModelScope.launch {
            try {
                api.sendHostMessage(householdId, message)
            } catch (_: Throwable) {
                addAndSpeak(str(R.string.companion_family_message_failed))
            }
        }
    }

    private fun openDialer(
        target: String,
        channel: String? = null,
    ) {
        // Emergency targets are routed before the self check and the WhatsApp branch, so they
        // always reach dialEmergency whatever channel was asked for.
        when (val r = EmergencyDial.route(target)) {
            is EmergencyDial.Route.Emergency -> {
                ReplyActions.dialEmergency(ctx, r.number)
                return
            }

            else -> {}
        }
        // Calling oneself ends here with nothing spoken.
        if (CompanionIdentity.isSelf(ctx, target)) return
        // Un « appel WhatsApp » : ouvre l'appel dans WhatsApp s'il y a un contact
        // WhatsApp sous ce nom. Sinon, ou si WhatsApp ne s'ouvre pas, on le dit
        // avant de passer au compositeur ordinaire.
        if (channel.equals("whatsapp", ignoreCase = true)) {
            // Returns only if WhatsApp starts; with no WhatsApp contact or a failed start, the
            // spoken notice follows and the ordinary dialer is still opened.
            ContactsLookup.findWhatsAppCall(ctx, target)?.let { data ->
                val intent = Intent(Intent.ACTION_VIEW, data)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ExternalActivityGuard.markLaunchingExternalActivity()
                runCatching {
                    ctx.startActivity(intent)
                }.onSuccess { return }
            }
            addAndSpeak(str(R.string.companion_call_no_whatsapp, target))
        }
        // The Emergency case has already returned above; its branch only keeps this when
        // exhaustive.
        val number = when (val r = EmergencyDial.route(target)) {
            is EmergencyDial.Route.Number -> r.number
            is EmergencyDial.Route.Lookup -> ContactsLookup.findNumber(ctx, r.name)
            is EmergencyDial.Route.Emergency -> r.number
        }
        if (number == null) {
            addAndSpeak(str(R.string.companion_call_no_number, target))
            return
        }
        // ACTION_DIAL : remplit le compositeur, l'appui reste à l'utilisateur.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ExternalActivityGuard.markLaunchingExternalActivity()
        // A failure to open the dialer is dropped without any spoken message.
        runCatching {
            ctx.startActivity(intent)
        }
    }

    private suspend fun memoryQuestionForNewConversation(): String? {
        // Only one pending prompt at a time: any open question, interview or confirmation means no
        // memory question is offered.
        if (pendingMemoryQuestion != null || interviewStep != null) return null
        if (pendingMemoryId != null || pendingGroceryConfirmItems != null) return null
        if (pendingAgendaConfirmItem != null || pendingProactiveInteraction != null) return null
        val question = MemoryQuestionPicker.pick(
            memoryStore,
            NareaDatabase.get(ctx).memoryCandidateDao(),
            System.currentTimeMillis(),
        ) ?: return null
        pendingMemoryQuestion = question
        return question.text
    }

    private fun answerPendingMemoryQuestion(trimmed: String): Boolean {
        val question = pendingMemoryQuestion ?: return false
        // Cleared before the yes/no check, so a reply that is neither drops the question and
        // returns false for normal handling.
        pendingMemoryQuestion = null
        val value = matchesYesNo(trimmed) ?: return false
        setThinking(false)
        viewModelScope.launch {
            val outcome = MemoryQuestionPicker.answer(memoryStore, question, value)
            addAndSpeak(str(outcome.reply))
        }
        return true
    }

    private companion object
}
