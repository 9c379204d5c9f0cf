package com.pritevo.app.companion

import com.pritevo.app.medication.Medication

/**
 * Default medication source for the companion: no medication domain is wired,
 * so it yields an empty list and a turn gets no medication context.
 */
internal val medicationLoader: suspend () -> List<Medication> = { emptyList() }
