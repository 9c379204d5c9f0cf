package com.pritevo.app.voice

import com.pritevo.app.locale.HostLanguage

/**
 * Detecteert **andermans stem op de open mic** aan de hand van de verify-uitslag
 * en de similarity-score.
 */
object ForeignVoice {

    /** Lijn als de mic op andermans stem stond. */
    const val LINE = "Dat klonk niet als jou. Stond de tv aan? Tik op de spreekknop als je iets wilde zeggen."

    /** Engelse tegenhanger van [LINE]. */
    const val LINE_EN = "That didn't sound like you. Was the TV on? " +
        "Tap the speak button if you wanted to say something."

    /** De lijn in [lang]. */
    fun line(lang: String = HostLanguage.current): String =
        HostLanguage.pick(LINE, LINE_EN, lang)

    /** Onder deze score telt een `verified=false` als vreemde stem. */
    const val FOREIGN_BELOW = 0.10f

    /**
     * `true` als de backend `verified=false` gaf én de score onder [FOREIGN_BELOW] ligt.
     * Null-safe op beide velden — ontbrekende score of uitslag → geen melding.
     */
    fun isForeign(verified: Boolean?, score: Float?): Boolean =
        verified == false && score != null && !score.isNaN() && score < FOREIGN_BELOW
}
