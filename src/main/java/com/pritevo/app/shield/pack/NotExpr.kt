package com.pritevo.app.shield.pack

/** 부정 노드 — 모름(null)은 모름으로 물려준다. */
class NotExpr(private val item: Expr) : Expr {
    override fun eval(c: EvalContext) = !item.eval(c)
    override fun known(c: EvalContext): Boolean? = item.known(c)?.not()
}
