package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.MedicationTakenRecorder
import com.pritevo.app.wellness.HostIsUp
import com.pritevo.app.wellness.HostUpRecorder
import java.time.LocalTime

object ProactiveVoiceAnswerFlow {

    /**
     * Resolves an interaction with the option the host chose. A medication
     * confirmation also records the taken dose. The option's result is reported,
     * the trigger's notification is cancelled, and the line returned by
     * [AdviceAccept.onAccepted] is handed back.
     */
    private suspend fun resolveWithOption(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        option: InteractionOption
    ): String {
        // The interaction is resolved before any dose is recorded, so a failure while recording
        // still leaves the chosen option stored.
        OptionResolution.resolve(
            context = context,
            interactionDao = db.proactiveInteractionDao(),
            triggerDao = db.triggerCandidateDao(),
            interactionId = interaction.id,
            selectedOptionId = option.id,
            now = System.currentTimeMillis()
        )
        if (option.action == "medication.confirm_taken") {
            // A missing or non-numeric reference skips dose recording entirely, while the report,
            // cancellation and accept line still run.
            val medId = trigger.sourceReferenceId?.toIntOrNull()
            if (medId != null) {
                // Resolve this dose's slot from the medication row's timeOfDay.
                // A missing row or a failed read falls back to the plain path,
                // so the recorder is always called.
                val injected = try {
                    db.healthDao().getMedicationById(medId)?.timeOfDay
                } catch (_: Throwable) {
                    null
                }
                // A null timeOfDay leaves doseKey null, which routes to the plain record call
                // without a slot or date.
                val doseKey = injected?.let {
                    DoseKey.ofTrigger(trigger.sourceReferenceId, it, trigger.scheduledAt)
                }
                if (doseKey == null) {
                    MedicationTakenRecorder.record(context, medId) // plain/fallback path
                } else {
                    MedicationTakenRecorder.recordDose(context, medId, slot = doseKey.slot, date = doseKey.date)
                }
            }
        }

        // If the host chose one of the result-report options, record that answer.
        AdviceResultReporter.reportFromOption(context, option)

        // The notification is cancelled only after recording and reporting, so an exception
        // earlier keeps it visible.
        cancelNotification(context, trigger)
        return AdviceAccept.onAccepted(context, option)
    }

    /**
     * Notes that the host is up after answering a proactive question, when
     * [HostIsUp]'s policy says the answer shows it. A no-op in every other case.
     */
    private suspend fun noteHostIsUp(
        context: Context,
        triggerType: TriggerSourceType,
        snoozed: Boolean,
        // An explicit answer that the host is awake.
        accepted: Boolean = false
    ) {
        // The hour comes from the device's default time zone.
        val currentHour = LocalTime.now().hour
        val demonstrablyUp = HostIsUp.fromProactiveAnswer(
            triggerType = triggerType,
            snoozedNotAnswered = snoozed,
            localHour = currentHour,
            explicitAnswer = accepted
        )
        if (demonstrablyUp) HostUpRecorder.note(context, "gesproken antwoord")
    }
}
