package com.pritevo.app.family.ui

object FamilyCall {

    /**
     * Zet een ruwe invoer om naar een kiesbaar nummer, of `null`
     * als er geen bruikbaar nummer uit te halen is.
     *
     *  - Scheidingstekens (punten, spaties, haakjes, streepjes) vallen weg;
     *    alleen cijfers blijven over, met een voorloop-`+` als die er stond.
     *  - Een expliciet gemarkeerde trunk-nul `(0)` wordt weggelaten.
     *  - Kiestekens (`*` `#` `,` `;`) maken de invoer onbruikbaar.
     */
    fun sanitizeNumber(raw: String?): String? {
        // "(0)" is removed before the digits are kept, so "+31 (0)20 123" becomes "+3120123".
        val trimmed = raw?.trim().orEmpty()
            .replace("(0)", "")

        // Dial characters anywhere reject the whole input rather than being stripped.
        if (trimmed.any { it in "*#,;" }) return null

        val digits = trimmed.filter { it in '0'..'9' }

        // The "+" survives only as the first character after trimming. A lone "+" gives null.
        return if (digits.isEmpty()) null
        else if (trimmed.startsWith("+")) "+$digits"
        else digits
    }
    /** Het opbelplan: de te kiezen `tel:`-URI, of [nameNotFound] als er geen nummer is. */
    data class Plan(val dialUri: String?, val nameNotFound: Boolean)

    /** Bereken de Plan voor een ruw gevonden nummer. */
    fun plan(foundNumber: String?): Plan {
        val dialable = sanitizeNumber(foundNumber)

        return if (dialable != null) {
            Plan("tel:$dialable", false)
        } else {
            Plan(null, true)
        }
    }
}
