package com.pritevo.app.voice

/**
 * Waarom een opname stopte.
 */
enum class RecordingEnd(val label: String) {
    /** Stilte na het praten. */
    ENDPOINT("eindpunt"),

    /** Maximale duur bereikt. */
    CAP("plafond"),

    /** Geen spraak gehoord. */
    NO_SPEECH("geen spraak"),

    /** De gebruiker stopte de opname. */
    USER_STOP("gestopt")
}
