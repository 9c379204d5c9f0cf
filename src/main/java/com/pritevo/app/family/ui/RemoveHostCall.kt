package com.pritevo.app.family.ui

/** Pide al backend el retiro del anfitrión indicado del hogar. */
suspend fun removeHostCall(model: FamilyViewModel, hh: String, memberId: String) {
    // Nothing is returned and no error is caught here, so failures reach the caller.
    model.api.removeHost(hh, memberId)
}
