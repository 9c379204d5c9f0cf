package com.pritevo.app.family.ui

/** Confirme le domicile du foyer et signale si l'appel a réussi. */
private class ConfirmHomeBlock(
    private val onDone: (Boolean) -> Unit,
    private val model: FamilyViewModel,
    private val householdId: String,
) {
    suspend fun run() {
        // Any thrown exception counts as failure; the call's result is discarded.
        val ok = runCatching { model.api.confirmHome(householdId) }.isSuccess
        onDone(ok)
    }
}
