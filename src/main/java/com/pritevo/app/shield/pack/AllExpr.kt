package com.pritevo.app.shield.pack

/** Konjungsi: true kalau semua anggota true. */
internal class AllExpr(private val items: List<Expr>) : Expr {
    override fun eval(c: EvalContext): Boolean =
        if (!c.indexed) items.all { it.eval(c) }
        else {
            // anggota yang hasilnya sudah pasti dicek dulu; konjungsi pasti false
            // kalau ada anggota false, yang belum pasti di-eval belakangan
            var unknown: ArrayList<Expr>? = null
            // known gives a definite result or null. Any false ends the conjunction, and true
            // members are skipped.
            for (e in items) when (e.known(c)) {
                false -> return false
                null -> (unknown ?: ArrayList<Expr>().also { unknown = it }).add(e)
                true -> Unit
            }
            // An empty list, or all members known true, gives true.
            unknown?.all { it.eval(c) } ?: true
        }

    override fun known(c: EvalContext): Boolean? {
        var unknown = false
        for (e in items) when (e.known(c)) {
            false -> return false
            null -> unknown = true
            true -> Unit
        }
        return if (unknown) null else true
    }
}
