package com.pritevo.app.shield.pack

/**
 * eval always gives an answer, while indexed callers try known first.
 */
sealed interface Expr {
    fun eval(c: EvalContext): Boolean
    // Returns a value only when the answer is already determined. Otherwise null means the caller must go on.
    fun known(c: EvalContext): Boolean?
}
