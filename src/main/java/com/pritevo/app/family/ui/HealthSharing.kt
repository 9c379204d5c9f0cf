package com.pritevo.app.family.ui

/** Of de host zijn gezondheidsgegevens met de caregiver deelt. */
object HealthSharing {
    /**
     * Alleen de status `denied` geldt als niet gedeeld; een ontbrekende status niet.
     */
    fun notShared(status: String?): Boolean = status == "denied"
}
