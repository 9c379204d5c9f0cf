/*
 * Both eval and known return the context's words for the stored name.
 */
package com.pritevo.app.shield.pack

class WordsExpr(private val name: String) : Expr {
  override fun eval(c: EvalContext) = c.words(name)
  override fun known(c: EvalContext) = c.words(name)
}
