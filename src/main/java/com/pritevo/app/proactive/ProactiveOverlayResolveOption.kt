/*
 * Handles a tap on one popup option for the trigger with the given id, logging the tap first and
 * ignoring any logging failure. A "confirm taken" tap for a trigger whose reference parses as a
 * medication id goes through IntakeUndoCoordinator: resolving the interaction is handed to
 * resolveStartedOption, the dose and name go into pendingTaken, and the activity closes once the
 * dose appears among the pending doses. Any other option is resolved at once, runs its follow-up
 * actions and closes. Without a trigger or an awaiting interaction, the activity just closes.
 */
package com.pritevo.app.proactive

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.IntakeUndoCoordinator
import com.pritevo.app.ui.VoiceFlowStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun ProactiveOverlayActivity.resolveOption(
    scope: CoroutineScope,
    id: String,
    option: InteractionOption,
    takenOutcome: MutableState<TakenOutcome?>,
    pendingTaken: MutableState<Pair<DoseKey, String>?>,
    resolving: MutableState<Boolean>,
    status: MutableState<VoiceFlowStatus?>,
    questionText: MutableState<String?>
) {
    val db = NareaDatabase.get(applicationContext)
    val trigger = db.triggerCandidateDao().get(id)
    // Only an interaction still awaiting a response and tied to this trigger counts; otherwise
    // this stays null.
    val interaction = db.proactiveInteractionDao().awaitingResponse()
        .firstOrNull { it.triggerId == id }
    runCatching {
        val type = trigger?.sourceType?.name ?: "onbekend"
        DecisionLog.record(
            applicationContext,
            DecisionLog.popupButtonTapped(type, option.id)
        )
        DeliveryJournal.record(
            applicationContext, id,
            "knop: ${option.id}" + if (nareaSpoke) "" else " (vóór Narea sprak)"
        )
    }
    // Alleen "ingenomen" voor een bekend medicijn loopt via de terugdraai-balk.
    val takenMed = if (option.action == "medication.confirm_taken" && trigger != null)
        // For example, reference "12" gives 12, while a null or non-numeric reference gives null
        // and sends the tap down the immediate path.
        trigger.sourceReferenceId?.toIntOrNull() else null
    // takenMed is null either for a non-confirm action or for an unparseable reference.
    if (trigger == null || interaction == null || takenMed == null) {
        if (trigger == null || interaction == null) {
            finish()
            return
        }

        OptionResolution.resolve(
            context = applicationContext,
            interactionDao = db.proactiveInteractionDao(),
            triggerDao = db.triggerCandidateDao(),
            interactionId = interaction.id,
            optionId = option.id,
            respondedAt = System.currentTimeMillis()
        )

        if (option.action == "medication.request_help") {
            val medId = trigger.sourceReferenceId?.toIntOrNull()
            val med = medId?.let { runCatching { db.healthDao().getMedicationById(it) }.getOrNull() }
            // resolving is true only while the voice help flow below suspends.
            resolving.value = true
            ProactiveVoiceAnswerFlow.runMedicationHelp(
                context = applicationContext,
                medicationName = med?.name ?: trigger.visualMessage.substringBefore(",").trim(),
                dosage = med?.dosage.orEmpty(),
                medicationId = med?.id,
                onStatusChanged = { status.value = it },
                onQuestionChanged = { questionText.value = it }
            )
            resolving.value = false
        }

        AdviceResultReporter.reportFromOption(applicationContext, option)
        val message = AdviceAccept.onAccepted(applicationContext, option)
        if (message != null) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
        ProactiveVoiceLadder.clear(applicationContext, id)
        // The notification id is the trigger id's hashCode, so this cancels the notification
        // posted under that id.
        NotificationManagerCompat.from(applicationContext).cancel(trigger.id.hashCode())
        finish()
        return
    }

    val app = applicationContext
    val interactionId = interaction.id
    // An empty string is used when the lookup fails or finds nothing.
    val timeOfDay = runCatching {
        db.healthDao().getMedicationById(takenMed)?.timeOfDay
    }.getOrNull().orEmpty()
    val dose = DoseKey.forTrigger(takenMed, timeOfDay, trigger.scheduledAt)
    // The returned flag only selects the journal text below. The callbacks resolve the
    // interaction, store the outcome, or mark the dose as already noted.
    val countedCard = IntakeUndoCoordinator
        .get(app).start(
            dose,
            { resolveStartedOption(app, interactionId, option) },
            { recordTakenOutcome(takenOutcome, it) },
            { markAlreadyNoted(scope, takenOutcome, app) },
            0L
        )
    val medName = runCatching {
        db.healthDao().getMedicationById(takenMed)?.name
    }.getOrNull() ?: trigger.visualMessage.substringBefore(",").trim().trimEnd('.')
    runCatching {
        DeliveryJournal.record(
            app, id,
            if (countedCard) "ingenomen getikt: direct vastgelegd"
            else "ingenomen getikt: venster van de kaart liep al"
        )
    }

    pendingTaken.value = dose to medName

    // Wacht op de terugdraai-balk van deze dosis voordat de activity sluit.
    val pending = IntakeUndoCoordinator
        .get(app).pending
    // Suspends until an emitted pending collection contains this dose.
    pending.first { dose in it }
    // Keeps the confirmation visible for a fixed time before closing.
    delay(ProactiveOverlayActivity.POPUP_TAKEN_CONFIRM_MS)
    finish()
}
