/*
 * Holds one item's result: a success flag and an optional status number, null by default.
 */
package com.pritevo.app.proactive

data class OutcomeItemResult(val ok: Boolean, val status: Int? = null)
