/*
 * Holds when any child expression holds. With a hit index, a child already known true ends the
 * search, known-false children are dropped, and only undetermined ones are evaluated.
 */
package com.pritevo.app.shield.pack

class AnyExpr(private val items: List<Expr>) : Expr {
    override fun eval(c: EvalContext): Boolean {
        if (!c.indexed) return items.any { it.eval(c) }
        val rest = mutableListOf<Expr>()
        for (e in items) when (e.known(c)) {
            true -> return true
            null -> rest.add(e)
            false -> Unit
        }
        return rest.any { it.eval(c) }
    }

    override fun known(c: EvalContext): Boolean? {
        var unknown = false
        for (e in items) when (e.known(c)) {
            true -> return true
            null -> unknown = true
            false -> Unit
        }
        // This is null only when no child is known true and at least one is undetermined.
        return if (unknown) null else false
    }
}
