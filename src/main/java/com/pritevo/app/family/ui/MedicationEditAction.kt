/*
 * Action that marks its medication as the one being edited by writing it into the shared
 * editingMed state.
 */
package com.pritevo.app.family.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.family.net.MedicationDto

internal class MedicationEditAction(
    private val med: MedicationDto,
    private val editingMed: MutableState<MedicationDto?>,
) : () -> Unit {
    override fun invoke() {
        editingMed.value = med
    }
}
