package com.pritevo.app.proactive

import androidx.compose.runtime.MutableState
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.medication.DoseKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

/**
 * Sluit de popup zodra een dosis die bij een van de medicatie-triggers van deze
 * popup hoort elders al als ingenomen is afgetekend.
 */
class TakenDoseCollector(
    private val activity: ProactiveOverlayActivity,
    private val requestedIds: List<String>,
    private val scope: CoroutineScope,
    private val pendingTaken: MutableState<Pair<DoseKey, String>?>,
    private val triggerId: String,
) : FlowCollector<DoseKey> {
    override suspend fun emit(takenDose: DoseKey) {
        val db = NareaDatabase.get(activity.applicationContext)
        // "Is dit voor de medicatie-trigger van deze popup?" Fouten bij het ophalen
        // tellen als "nee".
        val forThis = requestedIds.any { id ->
            val c = runCatching { db.triggerCandidateDao().get(id) }.getOrNull() ?: return@any false
            if (c.sourceType != TriggerSourceType.MEDICATION) {
                return@any false
            }
            val sourceRef = c.sourceReferenceId ?: return@any false
            // A source reference that is not a number never matches.
            val medId = sourceRef.toIntOrNull() ?: return@any false
            // The ID check comes before the medication lookup, so a dose of another medication
            // costs no extra query.
            if (medId != takenDose.medicationId) return@any false
            val timeOfDay = runCatching {
                db.healthDao().getMedicationById(takenDose.medicationId)?.timeOfDay
            }.getOrNull() ?: return@any false
            // Only the exact dose counts. The key is rebuilt from the medication, its time of day
            // and this trigger's scheduled time, so taking the same medication for another slot
            // leaves the popup open.
            DoseKey.forTrigger(takenDose.medicationId, timeOfDay, c.scheduledAt) == takenDose
        }
        // Alleen sluiten als er geen eigen aftekenvoorstel openstaat.
        if (forThis && pendingTaken.value == null) {
            // A failed journal write is ignored, so the popup still closes.
            runCatching {
                DeliveryJournal.record(activity.applicationContext, triggerId, "popup gesloten: elders afgetekend")
            }
            activity.finish()
        }
    }
}
