package com.pritevo.app.proactive

/** The next move in a crisis session. */
sealed interface CrisisStep {
    /** Speak this line and keep listening. */
    data class Say(val text: String) : CrisisStep

    /** Wait quietly; do not inject a line. */
    data object Listen : CrisisStep

    /** Alert the family. */
    data object AlertFamily : CrisisStep

    /** Let the model answer this turn. */
    data object AskModel : CrisisStep

    /** End the session with this line. */
    data class Close(val how: CrisisEnd, val line: String) : CrisisStep
}
