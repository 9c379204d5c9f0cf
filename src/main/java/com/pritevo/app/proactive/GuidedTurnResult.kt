/*
 * Pairs the reply text of a guided turn with a closed flag.
 */
package com.pritevo.app.proactive

data class GuidedTurnResult(
    val reply: String,
    val closed: Boolean
)
