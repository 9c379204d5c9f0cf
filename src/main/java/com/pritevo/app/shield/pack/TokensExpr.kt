/*
 * Both eval and known return the context's tokens for the stored name.
 */
package com.pritevo.app.shield.pack

class TokensExpr(private val name: String) : Expr {
  override fun eval(c: EvalContext) = c.tokens(name)
  override fun known(c: EvalContext) = c.tokens(name)
}
