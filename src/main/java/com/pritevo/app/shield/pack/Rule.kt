package com.pritevo.app.shield.pack

/**
 * One detection rule of a pack: it adds [weight] with [reason] when its condition holds.
 * [elseOf] names an earlier rule whose firing suppresses this one.
 */
class Rule(
    val id: String,
    val weight: Double,
    val reason: String,
    val elseOf: String?,
    `when`: Expr,
) {
    val condition: Expr = `when`
}
