package com.pritevo.app.proactive

import com.pritevo.app.medication.DoseKey

/**
 * Geeft `true` zolang [dose] nog niet in de verzameling genomen doses staat.
 */
public suspend fun isDoseNotTaken(taken: Set<DoseKey>, dose: DoseKey): Boolean = dose !in taken
