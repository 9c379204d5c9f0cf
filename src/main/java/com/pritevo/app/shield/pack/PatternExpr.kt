/*
 * Leaf node: both evaluation and knownness come from the context's lookup of the named pattern.
 */
package com.pritevo.app.shield.pack

class PatternExpr(private val name: String) : Expr {
    override fun eval(c: EvalContext) = c.pattern(name)
    override fun known(c: EvalContext): Boolean? = c.knownPattern(name)
}
