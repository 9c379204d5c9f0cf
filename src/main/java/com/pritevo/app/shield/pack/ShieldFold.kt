package com.pritevo.app.shield.pack

/**
 * Case folding for pack matching, driven by the sorted code-point table in [FOLD_TABLE].
 */
object ShieldFold {

    private val keys: CharArray
    private val values: Array<String>

    // Parses the table into parallel, key-sorted arrays for binary search.
    init {
        val k = ArrayList<Char>()
        val v = ArrayList<String>()
        for (entry in FOLD_TABLE.split(',')) {
            if (entry.isEmpty()) continue
            val (cp, fold) = entry.split(':')
            k.add(cp.toInt(16).toChar())
            v.add(fold.split('+').joinToString("") { it.toInt(16).toChar().toString() })
        }
        keys = k.toCharArray()
        values = v.toTypedArray()
    }

    private val FIRST: Char = keys.first()

    fun of(c: Char): String? {
        if (c < FIRST) return null
        val i = keys.binarySearch(c)
        return if (i >= 0) values[i] else null
    }

    val table: String get() = FOLD_TABLE

    fun fold(s: String): String {
        var i = 0
        while (i < s.length && of(s[i]) == null) i++
        if (i == s.length) return s
        val b = StringBuilder(s.length + 8).append(s, 0, i)
        for (k in i until s.length) b.append(of(s[k]) ?: s[k])
        return b.toString()
    }

    // Folds a single char after simple lowercasing; null when the lowercase form is not a
    // single char.
    fun literal(c: Char): String? {
        val le = lowerSimple(c.toString())
        if (le.length != 1) return null
        return of(le[0]) ?: le
    }
}
