package com.pritevo.app.companion

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.util.Log
import com.pritevo.app.agenda.AgendaRepository
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.memory.PersonFact
import com.pritevo.app.proactive.DayCheckShift
import com.pritevo.app.proactive.HouseRulesLocal
import com.pritevo.app.proactive.RestProposalMemory
import com.pritevo.app.reminder.TravelLeadTime
import com.pritevo.app.ui.ExternalActivityGuard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Conversational engine backed by a cloud model. The model's reply carries
 * structured actions (an agenda entry, an alarm, a reminder, a grocery change,
 * a call). Those actions are then carried out locally against the agenda and
 * the native alarm clock.
 */
class CloudCompanionEngine(
    private val agenda: AgendaRepository,
    private val client: CompanionClient,
    private val zone: ZoneId,
    /** Used to launch the native clock app, e.g. to dismiss an alarm. May be null. */
    private val context: Context? = null,
    /**
     * Schedules a wakeup with the given text at the given time; the flag marks it
     * as priority. Returns an optional note to carry along in the reply, or null.
     */
    private val onAlarmScheduled: ((text: String, atEpochMillis: Long, priority: Boolean) -> String?)? = null,
) : CompanionEngine {

    private companion object

    /**
     * Formats as 24-hour wall-clock time in the engine's zone. For example, epoch 0 in UTC gives
     * "00:00".
     */
    private fun isoTime(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
        .atZone(zone)
        .toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * De laatste (hooguit drie) zinnen van de host, de huidige meegerekend.
     */
    private fun recentHostLines(turn: CompanionTurn): List<String> =
        (turn.turns.filter { it.fromUser }.map { it.text } + turn.userText).takeLast(3)

    /** Apply the model's structured actions and assemble the reply for the host. */
    private suspend fun processChatResponse(
        out: ChatResponse,
        isStale: () -> Boolean,
        hostUtterance: String,
        hostLines: List<String>,
    ): CompanionReply {
        // Alarms and reminders are only placed when the host's recent lines
        // ask for one.
        val hostAskedForReminder = HostAskedForReminder.matches(hostLines)

        // Holds the first non-null note from either the alarm or the reminder callback. A later
        // note never replaces an earlier one, so with both present the alarm's note wins.
        var wakeWarning: String? = null
        // isStale is a lambda and is asked again before RestProposalMemory.afterReply, so a reply
        // can turn stale between the two checks. The fields built into the CompanionReply below do
        // not depend on this check.
        if (!isStale()) {
            // A stale reply carries out no actions.
            out.agenda?.let { a ->
                when (a.action) {
                    "add" -> if (a.title.isNotBlank()) {
                        // A new entry needs a readable start. End and departure are optional and
                        // are passed as null when missing or unreadable.
                        val whenAt = parseEpoch(a.whenIso)
                        if (whenAt != null) {
                            agenda.captureAt(a.title, whenAt, parseEpoch(a.endIso), parseEpoch(a.departureIso))
                        }
                    }
                    "remove" -> if (a.removeQuery.isNotBlank()) {
                        agenda.remove(a.removeQuery)
                    }
                    "update" -> if (a.removeQuery.isNotBlank()) {
                        // Update only takes effect with a readable new end. A readable departure
                        // alone changes nothing, and an unreadable departure is passed on as null.
                        val newEnd = parseEpoch(a.endIso)
                        if (newEnd != null) {
                            agenda.updateEnd(
                                query = a.removeQuery,
                                newEndAt = newEnd,
                                newDeparture = parseEpoch(a.departureIso),
                            )
                        }
                    }
                }
            }

            // Branch order matters: the not-requested check runs first, so an unrequested alarm is
            // logged as not requested even when its time is unreadable. A blank time never
            // schedules anything; it falls through to the dismiss branch.
            out.alarm?.let { a ->
                when {
                    // The model proposed an alarm the host hadn't asked for.
                    // Don't schedule it, but leave a trace in the log.
                    a.time.isNotBlank() && !hostAskedForReminder -> {
                        Log.i("CloudCompanionEngine", "wekker van het model genegeerd: de host vroeg er niet om")
                        logDecision(DecisionLog.alarmNotRequested(a.time))
                    }
                    a.time.isNotBlank() && parseAlarmTime(a.time) == null -> logDecision(DecisionLog.alarmUnreadable(a.time))
                    a.time.isNotBlank() -> {
                        // Schedule the alarm through the callback, as priority.
                        val whenAt = parseAlarmTime(a.time)
                        if (whenAt != null) {
                            // A blank label from the model becomes "Alarm", so the text handed to
                            // the callback is never empty.
                            val label = a.label.ifBlank { "Alarm" }
                            logDecision(DecisionLog.alarmScheduled(whenAt, label, zone))
                            onAlarmScheduled?.let { schedule ->
                                // Het label krijgt "Alarm: " ervoor, tenzij het woord "alarm" er al in staat.
                                val text = if (label.lowercase().contains("alarm")) label else "Alarm: $label"
                                // Alarms always go out as priority. For example, label "Pills"
                                // becomes "Alarm: Pills", while "Wake alarm" is kept as is.
                                val note = schedule(text, whenAt, true)
                                if (note != null) wakeWarning = wakeWarning ?: note
                            }
                        }
                    }
                    else -> {
                        // A request to dismiss an existing alarm.
                        if (a.removeQuery.isNotBlank()) {
                            val intent = Intent(AlarmClock.ACTION_DISMISS_ALARM).apply {
                                // The clock app looks up the alarm to dismiss by its label, using
                                // removeQuery as the label text.
                                putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
                                putExtra(AlarmClock.EXTRA_MESSAGE, a.removeQuery)
                                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called
                                // from a Context that is not an Activity.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            ExternalActivityGuard.markLaunchingExternalActivity()
                            // With a null context nothing is launched, though the guard above has
                            // already been marked. runCatching swallows the failure when no app
                            // handles the dismiss intent.
                            context?.let { runCatching { it.startActivity(intent) } }
                        }
                    }
                }
            }

            out.reminder?.let { a ->
                // Same floor as the alarm above: never place a reminder the
                // host didn't ask for.
                when {
                    // Both time and text must be present. If either is blank, the reminder is
                    // dropped without a log entry.
                    a.timeIso.isNotBlank() && a.text.isNotBlank() && !hostAskedForReminder -> {
                        Log.i("CloudCompanionEngine", "herinnering van het model genegeerd: de host vroeg er niet om")
                        logDecision(DecisionLog.reminderNotRequested(a.timeIso))
                    }
                    a.timeIso.isNotBlank() && a.text.isNotBlank() -> {
                        // Log unreadable times instead of dropping them silently.
                        if (parseEpoch(a.timeIso) == null) logDecision(DecisionLog.reminderUnreadable(a.timeIso))
                        val whenAt = parseEpoch(a.timeIso)
                        if (whenAt != null) {
                            // A reminder that TravelLeadTime recognises as an alarm,
                            // in its text or in what the host said, is scheduled
                            // as priority.
                            val isTravelReminder = TravelLeadTime.isAlarm(a.text) ||
                                TravelLeadTime.isAlarm(hostUtterance)
                            // Only reminders that TravelLeadTime recognises are scheduled as
                            // priority; all others go through with the flag false.
                            onAlarmScheduled?.let { schedule ->
                                val note = schedule("Herinnering: ${a.text}", whenAt, isTravelReminder)
                                if (note != null) wakeWarning = wakeWarning ?: note
                            }
                        }
                    }
                }
            }
        }
        // Grocery items from the model, converted to structured items.
        val groceryItems = processChatResponseToStructured(out.grocery?.items.orEmpty())
        val groceryConfirmItems = processChatResponseToStructured(out.grocery_confirm_items)
        // An agenda item offered for the host's confirmation; it needs a
        // title and a readable time.
        val agendaConfirmItem = out.agenda_confirm_item
            ?.takeIf { it.title.isNotBlank() }
            ?.let { wire ->
                parseEpoch(wire.whenIso)?.let { whenAt -> AgendaConfirmItem(title = wire.title.trim(), whenAt = whenAt) }
            }
        // The spoken text is never blank. It falls back from spokenResponse to reply, then to a
        // fixed apology in the host's language.
        val spoken = out.spokenResponse
            .ifBlank { out.reply }
            .ifBlank { HostLanguage.pick("Sorry, dat begreep ik niet goed. Kun je het anders zeggen?", "Sorry, I didn't quite get that. Could you say it another way?") }
        // Text to show; falls back to the spoken line.
        val displayText = out.displayResponse.ifBlank { spoken }
        // Let RestProposalMemory know about this reply's rest proposal, if any.
        if (!isStale()) RestProposalMemory.afterReply(out.restProposalUntilIso)
        // Optional text fields are trimmed, and a blank value becomes null so the caller can test
        // for presence alone. medicationTakenName is trimmed but may stay blank. Grocery
        // quantities must be above zero to count.
        return CompanionReply(
            text = spoken,
            personFact = out.rememberPerson
                ?.let { PersonFact(it.name?.trim(), it.relation?.trim(), it.note?.trim(), it.fact?.trim(), it.previousName?.trim()?.ifBlank { null }) }
                ?.takeIf { it.isUsable() },
            callTarget = out.call?.target?.takeIf { it.isNotBlank() },
            emergencyDial = EmergencyDial.sanitize(out.emergencyDial),
            callChannel = out.call?.channel?.takeIf { it.isNotBlank() },
            voiceMessageFrom = out.voiceMessageFrom?.trim()?.takeIf { it.isNotBlank() },
            voiceSituation = out.voiceSituation?.trim()?.takeIf { it.isNotBlank() },
            familyAlertSituation = out.familyAlert?.trim()?.takeIf { it.isNotBlank() },
            familyMessageText = out.familyMessage?.trim()?.takeIf { it.isNotBlank() },
            quietUntilIso = out.quietUntilIso?.trim()?.takeIf { it.isNotBlank() },
            quietReason = out.quietReason?.trim()?.takeIf { it.isNotBlank() },
            quietRequestText = out.quietRequest?.trim()?.takeIf { it.isNotBlank() },
            restProposalIso = out.restProposalUntilIso?.trim()?.takeIf { it.isNotBlank() },
            restRequestText = out.restRequest?.trim()?.takeIf { it.isNotBlank() },
            restUntilIso = out.restUntilIso?.trim()?.takeIf { it.isNotBlank() },
            dayCheckShift = out.dayCheckShift
                ?.takeIf { it.check.isNotBlank() && it.time.isNotBlank() }
                ?.let { DayCheckShift.Request(it.check, it.time) },
            houseRule = out.houseRule
                ?.takeIf { it.action.isNotBlank() }
                ?.let { HouseRulesLocal.Request(it.action, it.text) },
            houseRules = out.houseRules?.map { it.trim() }?.filter { it.isNotEmpty() },
            groceryItems = groceryItems,
            groceryRemoveItem = out.grocery?.remove?.takeIf { it.isNotBlank() },
            groceryRemoveQuantity = out.grocery?.removeQuantity?.takeIf { it > 0 },
            groceryUpdate = out.grocery?.update
                ?.takeIf { it.productName.isNotBlank() && it.quantity > 0 }
                ?.let { GroceryUpdateAction(productName = it.productName, quantity = it.quantity) },
            groceryClear = out.grocery?.clear == true,
            pendingMemoryId = out.pendingMemoryId,
            url = out.url?.takeIf { it.isNotBlank() },
            conversationMode = out.conversationMode,
            checkAnswered = out.checkAnswered,
            askAgainAt = out.askAgainAt?.trim()?.takeIf { it.isNotBlank() },
            hostDistressed = out.hostDistressed,
            distressKind = out.distressKind,
            crisisStep = out.crisisStep?.trim()?.takeIf { it.isNotBlank() },
            crisisQuestion = out.crisisQuestion?.trim()?.takeIf { it.isNotBlank() },
            followUpEvent = out.followUp?.event?.takeIf { it.isNotBlank() },
            followUpDate = out.followUp?.followUpDate?.takeIf { it.isNotBlank() },
            medicationTakenName = out.medicationTaken?.name?.trim(),
            medicationTakenTimeHhmm = out.medicationTaken?.timeHhmm?.trim()?.takeIf { it.isNotBlank() },
            wellbeingConcernType = out.wellbeingConcern?.concernType?.takeIf { it.isNotBlank() },
            wellbeingFamilyDeclined = out.wellbeingConcern?.familyDeclined == true,
            wellbeingImproved = out.wellbeingConcern?.improved == true,
            wellbeingCheckinDeclined = out.wellbeingConcern?.checkinDeclined == true,
            sleepQuality = out.sleepQuality?.trim()?.takeIf { it.isNotBlank() },
            groceryConfirmationRequest = out.grocery_pending_confirmation
                ?.takeIf { it.item.isNotBlank() }
                ?.let { GroceryConfirmationRequest(item = it.item, reason = it.reason) },
            groceryConfirmItems = groceryConfirmItems,
            agendaConfirmItem = agendaConfirmItem,
            wakeArmWarning = wakeWarning,
            displayText = displayText,
        )
    }

}
