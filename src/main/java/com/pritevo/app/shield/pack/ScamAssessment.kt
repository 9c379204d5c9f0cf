package com.pritevo.app.shield.pack

/**
 * The pack engine's result for one message: the clamped [score], the reasons and ids of the
 * rules that [fired], [flag] when the score reaches the pack threshold, the rule ids [skipped]
 * over budget, and the [observed] features and patterns when observing is on.
 */
class ScamAssessment(
    val score: Double,
    val reasons: List<String>,
    val fired: List<String>,
    val flag: Boolean,
    val skipped: List<String>,
    val observed: Set<String> = emptySet(),
)
