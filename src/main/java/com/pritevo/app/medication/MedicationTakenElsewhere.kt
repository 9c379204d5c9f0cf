/*
 * Reconciles medication doses that the server records as taken today with this device's local
 * intake logs. pullFromServer fetches the server list, builds the local dose keys for the same
 * medications and passes both to missingLocally. Each missing dose then goes through apply, which
 * writes a log row only when no existing intake covers the slot, then updates the miss counter,
 * closes covered reminders and emits the dose on closed. Both entry points stop early without
 * health consent.
 */
package com.pritevo.app.medication

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.TakenTodayDto
import com.pritevo.app.role.HostOnly
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object MedicationTakenElsewhere {

    /**
     * With no replay, tryEmit never suspends; if a slow collector already has 16 values buffered,
     * tryEmit returns false and that dose is not delivered.
     */
    private val _closed = MutableSharedFlow<DoseKey>(extraBufferCapacity = 16)

    val closed: SharedFlow<DoseKey> get() = _closed

    // Doses of today on stored slots that the server knows as taken but that have no local record.
    fun missingLocally(
        server: List<TakenTodayDto>,
        local: Set<DoseKey>,
        today: LocalDate,
    ): List<Pair<DoseKey, Long>> =
        server
            .filter { it.slotStored }
            .mapNotNull { dto ->
                val key = DoseKey.parse(dto.medicationId, dto.slotDay, dto.slotTime)
                    ?: return@mapNotNull null
                // A server dose dated yesterday, or one already in local, maps to null and is
                // skipped; distinctBy keeps the first takenAt when the server lists one dose
                // twice.
                if (key.date != today || key in local) null else key to dto.takenAt
            }
            .distinctBy { it.first }

    /**
     * Only the exact string "1" counts; null or any other value gives false.
     */
    fun isStoredSlot(flag: String?): Boolean = flag == "1"

    suspend fun apply(
        context: Context,
        dose: DoseKey,
        takenAtMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        if (!HealthConsent.allowsHealth(context)) return
        val dao = NareaDatabase.get(context).healthDao()
        val med = dao.getMedicationById(dose.medicationId) ?: return
        val odds = MedicationSchedule.slotsFor(med.timeOfDay)
        val intakes = dao.getTakenLogs(dose.medicationId, dose.date)
            .mapNotNull { log ->
                log.takenTime?.let { IntakeLog(scheduled = log.scheduledTime, taken = it) }
            }
        // When a logged intake already covers this slot, no second row is written, but the
        // counter, closure and emit below still run.
        val hasRow = MedicationSchedule.isCoveredByIntake(
            slot = dose.slot,
            slots = odds,
            logs = intakes,
        )
        if (!hasRow) {
            // The row's date comes from the dose, while the time of day comes from takenAtMillis
            // read in zone.
            dao.logMedicationTaken(
                MedicationLog(
                    medicationId = dose.medicationId,
                    date = dose.date,
                    scheduledTime = dose.slot,
                    takenTime = Instant.ofEpochMilli(takenAtMillis).atZone(zone).toLocalTime(),
                ),
            )
        }
        MedicationMissCounter.recordTaken(context, dose.medicationId.toString())
        // A failure here is swallowed so the emit and the decision log still happen.
        runCatching { MedicationIntakeClosure.closeCovered(context, dose.medicationId) }
        _closed.tryEmit(dose)
        runCatching {
            DecisionLog.record(context, "medicijn elders afgetekend: herinnering van ${dose.slotTime} gesloten")
        }
    }

    suspend fun pullFromServer(
        context: Context,
        timeoutMs: Long = 2_500,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        if (!HostOnly.allows(context)) return false
        if (!HealthConsent.allowsHealth(context)) return false
        val householdId = HouseholdSession.householdId(context) ?: return false
        // A timeout gives null, which is reported as false; so does a failed fetch. True when a
        // dose the server knows was newly applied here.
        return withTimeoutOrNull(timeoutMs) {
            val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }
            val server = runCatching { api.medicationsTakenToday(householdId, timeoutMs) }
                .getOrElse { return@withTimeoutOrNull false }
            val today = LocalDate.now(zone)
            val dao = NareaDatabase.get(context).healthDao()
            // Only logs with a takenTime count as local, matching how apply builds its intakes.
            val local = server.map { it.medicationId }.distinct().flatMap { id ->
                dao.getTakenLogs(id, today).filter { it.takenTime != null }
                    .map { DoseKey(id, today, it.scheduledTime) }
            }.toSet()
            val missing = missingLocally(server, local, today)
            // Doses are applied one after another inside the timeout, so a timeout can stop the
            // loop after some are written and still yield false.
            missing.forEach { (dose, takenAt) -> apply(context, dose, takenAt, zone) }
            missing.isNotEmpty()
        } ?: false
    }
}
