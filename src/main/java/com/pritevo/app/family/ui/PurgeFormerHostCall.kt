package com.pritevo.app.family.ui

/** Pide al backend la purga del anfitrión anterior del hogar. */
suspend fun purgeFormerHostCall(model: FamilyViewModel, hh: String, scopeId: String) {
    // Nothing is returned and no error is caught here, so failures reach the caller.
    model.api.purgeFormerHost(hh, scopeId)
}
