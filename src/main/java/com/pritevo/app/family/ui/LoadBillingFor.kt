package com.pritevo.app.family.ui

/** Carga la facturación del hogar elegido. */
suspend fun loadBillingFor(model: FamilyViewModel, householdId: String) {
    // Errors from loadBilling are not caught here and reach the caller.
    model.loadBilling(householdId)
}
