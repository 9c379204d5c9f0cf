/*
 * Reads one feature flag, which is always known, so eval and known agree.
 */
package com.pritevo.app.shield.pack

class FeatureExpr(private val name: String) : Expr {
    override fun eval(c: EvalContext) = c.feature(name)
    override fun known(c: EvalContext): Boolean? = c.feature(name)
}
