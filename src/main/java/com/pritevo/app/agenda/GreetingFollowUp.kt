package com.pritevo.app.agenda

import com.pritevo.app.memory.Commitment

/**
 * Eén vooruit- of terugkijkpunt voor de begroeting: een toezegging met de
 * richting waarin ernaar gekeken wordt.
 */
data class GreetingFollowUp(
    val commitment: Commitment,
    val kind: FollowUpKind,
)
