package com.pritevo.app.shield

/**
 * One scorer's result. The last three fields default to null for scorers that don't fill them.
 */
data class ScamAssessment(
    val score: Float,
    val band: ScamBand,
    val category: ScamCategory?,
    val signals: Set<ScamSignal>,
    // Attack-form identifier from the shield pack, or null when none applies.
    val attackForm: String? = null,
    // The inner scorer's own band before the live join, or null.
    val ownBand: ScamBand? = null,
    // Which layer decided the final band, or null.
    val decidedBy: String? = null,
)
