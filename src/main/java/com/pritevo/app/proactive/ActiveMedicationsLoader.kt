package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.medication.Medication

/**
 * Laadt de actieve medicatie als best-effort read: elke fout levert een lege lijst op
 * in plaats van te propageren.
 */
internal suspend fun loadActiveMedications(app: Context): List<Medication> =
    runCatching {
        // Any exception from the database or query yields an empty list, so failure looks like no
        // medication.
        NareaDatabase.get(app).healthDao().getActiveMedications()
    }.getOrElse { emptyList() }
