/*
 * Room data access for medications, their daily logs and daily step totals, all as suspend calls.
 * Medications are retired by clearing active rather than deleted. The scheduled, weekly and
 * pending queries look only at active rows, while the log queries never filter by active. Dates
 * are bound as the ISO text from Converters, so comparisons such as date >= :startDate follow
 * calendar order.
 */
package com.pritevo.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pritevo.app.health.DailySteps
import com.pritevo.app.medication.DailyAdherence
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationLog
import java.time.LocalDate

@Dao
interface HealthDao {

    // ── Medications ──────────────────────────────────────────────────────────

    @Query("SELECT * FROM medications WHERE active = 1 ORDER BY timeOfDay")
    suspend fun getActiveMedications(): List<Medication>

    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun getMedicationById(id: Int): Medication?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedication(med: Medication): Long

    /**
     * REPLACE removes any row with a clashing key and then inserts this one, so this call both
     * adds and overwrites; unlike insertMedication, it returns no row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMedication(med: Medication)

    /**
     * The row and its logs stay in place, so getTakenMedicationIds and getAdherenceCounts still
     * count those logs.
     */
    @Query("UPDATE medications SET active = 0 WHERE id = :id")
    suspend fun deactivateMedication(id: Int)

    // ── Logs ─────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun logMedicationTaken(log: MedicationLog)

    @Query("SELECT * FROM medication_logs WHERE medicationId = :medicationId AND date = :date")
    suspend fun getTakenLogs(medicationId: Int, date: LocalDate): List<MedicationLog>

    /**
     * Returns one entry per log row, so an id repeats if it was logged more than once that day.
     */
    @Query("SELECT medicationId FROM medication_logs WHERE date = :date")
    suspend fun getTakenMedicationIds(date: LocalDate): List<Int>

    // ── Adherence ────────────────────────────────────────────────────────────

    @Query("""
        SELECT
            :date AS `date`,
            (SELECT COUNT(*) FROM medications WHERE active = 1) AS totalScheduled,
            (SELECT COUNT(*) FROM medication_logs WHERE date = :date) AS taken
    """)
    /**
     * With no FROM clause this always yields one row. The two counts are independent: taken counts
     * every log row for the date, so it can exceed totalScheduled. For example, 3 active
     * medications and 4 logs give (date, 3, 4).
     */
    suspend fun getAdherenceCounts(date: LocalDate): AdherenceCounts?

    suspend fun getDailyAdherence(date: LocalDate): DailyAdherence? =
        getAdherenceCounts(date)?.let { DailyAdherence(it.date, it.totalScheduled, it.taken) }

    /**
     * Distinct (medication, date) log pairs divided by (days since startDate, including the elapsed UTC fraction
     * of today) times active medications, rounded to two decimals, then scaled to percent. E.g. 3
     * medications, 7.0-day span, 5 logged medication-days: 5/21 = 0.238 → 0.24 → 24.
     */
    @Query("""
        SELECT
            ROUND(
                COUNT(DISTINCT medicationId || ':' || date) * 1.0 /
                    (CAST(julianday('now') - julianday(:startDate) + 1 AS REAL) *
                     (SELECT COUNT(*) FROM medications WHERE active = 1)),
                2
            ) * 100
        FROM medication_logs WHERE date >= :startDate
    """)
    suspend fun getWeeklyAdherence(startDate: LocalDate): Float

    // ── Steps ─────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDailySteps(steps: DailySteps)

    /**
     * Null when no row exists for the date.
     */
    @Query("SELECT * FROM daily_steps WHERE date = :date")
    suspend fun getDailySteps(date: LocalDate): DailySteps?

    @Query("SELECT * FROM daily_steps WHERE date >= :startDate ORDER BY date DESC")
    suspend fun getWeeklySteps(startDate: LocalDate): List<DailySteps>

    // ── Pending meds ──────────────────────────────────────────────────────────

    @Query("""
        SELECT * FROM medications
        WHERE active = 1
          AND id NOT IN (SELECT medicationId FROM medication_logs WHERE date = :date)
        ORDER BY timeOfDay
    """)
    /**
     * Any log row for that medication and date excludes it from the result.
     */
    suspend fun getPendingMedications(date: LocalDate): List<Medication>
}
