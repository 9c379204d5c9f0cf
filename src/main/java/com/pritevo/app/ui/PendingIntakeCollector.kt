package com.pritevo.app.ui

import com.pritevo.app.medication.DoseKey

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the view model's pending intake ids in step with each emitted set of dose keys. */
internal class PendingIntakeCollector(
    private val model: CompanionViewModel,
) : FlowCollector<Set<DoseKey>> {
    override suspend fun emit(value: Set<DoseKey>) {
        // Each emission replaces the whole set, so keys absent from it stop being pending.
        model.pendingIntakeIds = value
    }
}
