/*
 * Reloads health data whenever the collected flow emits a dose key.
 */
package com.pritevo.app.ui

import com.pritevo.app.medication.DoseKey

import kotlinx.coroutines.flow.FlowCollector

/**
 * Dose key arrived → refresh health data.
 */
internal class DoseKeyCollector(private val viewModel: CompanionViewModel) : FlowCollector<DoseKey> {
    /**
     * The key itself is never read.
     */
    override suspend fun emit(value: DoseKey) {
        viewModel.loadHealthData()
    }
}
