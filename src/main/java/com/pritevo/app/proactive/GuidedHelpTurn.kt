package com.pritevo.app.proactive

/** One conversation turn kept for the guided-help history. */
data class GuidedHelpTurn(val role: String, val text: String)
