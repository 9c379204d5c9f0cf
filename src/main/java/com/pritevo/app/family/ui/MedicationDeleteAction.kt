/*
 * Action that marks its medication for deletion by writing it into the shared deletingMed state
 * when invoked.
 */
package com.pritevo.app.family.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.family.net.MedicationDto

internal class MedicationDeleteAction(
    private val med: MedicationDto,
    private val deletingMed: MutableState<MedicationDto?>,
) : () -> Unit {
    override fun invoke() {
        deletingMed.value = med
    }
}
