package com.pritevo.app.family.ui

/**
 * Pide re-enrolamiento de voz al backend. onDone recibe el estado devuelto,
 * o null si la llamada falla.
 */
suspend fun requestVoiceReenroll(model: FamilyViewModel, householdId: String, onDone: (String?) -> Unit) {
    // A failure in the call or in reading status yields null, so onDone runs exactly once.
    runCatching { model.api.requestVoiceReenroll(householdId).status }
        .onSuccess { status -> onDone(status) }
        .onFailure { _ -> onDone(null) }
}
