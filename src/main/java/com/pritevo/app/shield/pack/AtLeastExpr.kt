/*
 * Holds when at least n child expressions evaluate true, and an n of zero or below always holds.
 * Without a hit index it counts by full evaluation. With one, it first counts children known true,
 * then evaluates only the undetermined ones and stops early.
 */
package com.pritevo.app.shield.pack

class AtLeastExpr(private val n: Int, private val items: List<Expr>) : Expr {
    override fun eval(c: EvalContext): Boolean {
        if (!c.indexed) {
            var count = 0
            for (e in items) {
                if (e.eval(c)) {
                    count += 1
                    if (count >= n) return true
                }
            }
            return n <= 0
        }

        // This check also makes an empty item list hold when n is zero or below.
        if (n <= 0) return true
        var count = 0
        val rest = mutableListOf<Expr>()
        for (e in items) when (e.known(c)) {
            true -> {
                count += 1
                if (count >= n) return true
            }
            null -> rest.add(e)
            false -> Unit
        }
        // Stop as soon as the remaining unknown items can no longer reach n.
        var left = rest.size
        for (e in rest) {
            // For example, with n=3, count=1 and two unknowns, the sum 1+2 allows evaluation to go
            // on. After the first unknown is false, 1+1<3 returns false.
            if (count + left < n) return false
            left -= 1
            if (e.eval(c)) {
                count += 1
                if (count >= n) return true
            }
        }
        return false
    }

    override fun known(c: EvalContext): Boolean? {
        if (n <= 0) return true
        var count = 0
        var unknown = 0
        for (e in items) when (e.known(c)) {
            true -> {
                count += 1
                if (count >= n) return true
            }
            null -> unknown += 1
            false -> Unit
        }
        // This is known false only when every undetermined child turning true still could not
        // reach n; otherwise it is undetermined.
        return if (count + unknown < n) false else null
    }
}
