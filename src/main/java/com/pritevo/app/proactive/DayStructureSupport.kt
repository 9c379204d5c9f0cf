package com.pritevo.app.proactive

import android.content.Context

/**
 * Dag-structuur-ondersteuning, afgeschermd door de consent-vlag [FLAG] in [SupportPreferences].
 * Zolang de vlag uit staat is [isEnabled] false.
 */
object DayStructureSupport {

    /** De consent-vlag voor dag-structuur-ondersteuning. */
    const val FLAG = "day_structure"

    /** Staat dag-structuur-ondersteuning voor deze client aan? */
    fun isEnabled(supportPreferencesJson: String): Boolean =
        SupportPreferences.isEnabled(supportPreferencesJson, FLAG)

    /** Convenience over de opgeslagen voorkeuren van de client. */
    suspend fun isEnabled(context: Context): Boolean = SupportPreferences.isEnabled(context, FLAG)

    /** Annuleer de openstaande aanbiedingen van één bron. */
    suspend fun cancelPending(context: Context, sourceType: TriggerSourceType) =
        SupportPreferences.cancelPending(context, sourceType)
}
