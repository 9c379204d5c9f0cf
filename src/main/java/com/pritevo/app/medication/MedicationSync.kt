package com.pritevo.app.medication

import android.content.Context
import android.util.Log

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.MedicationDto
import com.pritevo.app.net.NareaApi

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Voorkomt dat twee syncs tegelijk lopen. */
private val syncMutex = Mutex()

/**
 * Haalt de actuele medicijnenlijst uit de backend, synchroniseert die naar Room en
 * herplant de dagelijkse alarms.
 *
 * Robuust: faalt het ophalen, dan blijven bestaande medicijnen/alarms ongemoeid — een
 * tijdelijke netwerkfout mag eerdere herinneringen niet wissen.
 */
suspend fun syncAndScheduleMedications(context: Context) {
    syncMutex.withLock {
    val householdId = HouseholdSession.householdId(context) ?: return
    // The return inside getOrElse leaves the whole function, so a failed fetch changes no rows or
    // alarms. A successful empty list still deactivates every active medication.
    val remote = runCatching {
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }
        api.getMedications(householdId).medications
    }
        .onFailure { Log.w("MedicationSync", "medicijnen niet opgehaald: ${it.message}") }
        .getOrElse { return }

    val dao = NareaDatabase.get(context).healthDao()
    val scheduler = MedicationScheduler(context)

    // Eerst alle bestaande alarms annuleren en verdwenen medicijnen deactiveren; pas na
    // de upsert opnieuw schedulen op basis van de daadwerkelijk actieve rijen.
    val active = dao.getActiveMedications()
    // Cancel while these rows are still active. Once deactivated they drop out of
    // getActiveMedications, and their alarms could no longer be found here.
    active.forEach { scheduler.cancelMedicationReminder(it.id) }

    val remoteIds = remote.map { it.id }.toSet()
    active
        .filter { it.id !in remoteIds }
        .forEach { dao.deactivateMedication(it.id) }

    remote.forEach { dto -> dao.upsertMedication(dto.toLocal()) }

    // Neem de per-medicatie startdatum ook in de lokale store op.
    MedicationStartTimes.record(context, remote.associate { it.id to it.startDate })

    // Plan alarms voor de actieve medicijnen.
    scheduler.scheduleMedications(dao.getActiveMedications())
    }
}

/**
 * Epoch millis become dates in the device's current zone, so the same startDate can map to a
 * different day after a zone change.
 */
private fun MedicationDto.toLocal() = Medication(
    id = id,
    name = name,
    dosage = dosage,
    timeOfDay = timeOfDay,
    frequency = frequency,
    instructions = instructions,
    color = color,
    iconName = "pill",
    startDate = Instant.ofEpochMilli(startDate).atZone(ZoneId.systemDefault()).toLocalDate(),
    endDate = endDate?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() },
    active = active,
)
