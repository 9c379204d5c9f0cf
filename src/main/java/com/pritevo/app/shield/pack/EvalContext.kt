package com.pritevo.app.shield.pack

import kotlin.LazyThreadSafetyMode

// Caches per evaluation. Token text is built at most once.
// When hits are supplied, the literal index lets gates skip work that cannot match.
class EvalContext(
    private val rules: ShieldRules,
    private val text: String,
    private val features: Map<String, Boolean>,
    private val budget: ShieldBudget = ShieldBudget(ShieldLimits.DEFAULT),
    private val hits: BooleanArray? = null,
    private val tokens: () -> String = { Tokens.joined(Tokens.of(text)) },
) {
    val indexed: Boolean get() = hits != null

    // NONE mode and plain HashMaps mean one context must stay on a single thread.
    private val joined: String by lazy(LazyThreadSafetyMode.NONE) { tokens() }
    private val tokenMemo = HashMap<String, Boolean>()
    private val memo = HashMap<String, Boolean>()
    private val wordMemo = HashMap<String, Boolean>()

    // Counters. They never affect evaluation.
    var runs = 0
        private set
    var indexSkips = 0
        private set

    fun pattern(name: String): Boolean {
        memo[name]?.let { return it }
        // A skip stores false in memo, so later calls return the cached value without charging the
        // budget.
        if (skippedByIndex(name)) return false
        budget.charge(text.length) // The budget is charged before regex work.
        runs += 1
        val matched = rules.patterns.getValue(name).matcher(text).find()
        memo[name] = matched
        return matched
    }

    // A cached or safely skipped regex has a known value; otherwise null.
    fun knownPattern(name: String): Boolean? = memo[name] ?: if (skippedByIndex(name)) false else null

    private fun skippedByIndex(name: String): Boolean {
        val h = hits ?: return false // No index, no skip
        if (rules.index.mayMatch(name, h)) return false
        indexSkips += 1
        memo[name] = false
        return true
    }

    // Word gates use case-sensitive "contains" semantics.
    fun words(name: String): Boolean {
        val h = hits
        // Without an index, word results are not memoized and every call rescans the text.
        if (h == null) return rules.words.getValue(name).any { text.contains(it) }
        wordMemo[name]?.let { return it }
        val r = rules.words.getValue(name)
        val ids = rules.index.wordLiterals(name)
        // A negative id marks a word without an indexed literal, so contains is always checked for
        // it.
        val hit = r.indices.any { i -> (ids[i] < 0 || h[ids[i]]) && text.contains(r[i]) }
        wordMemo[name] = hit
        return hit
    }

    // Token gates search the joined token text.
    fun tokens(name: String): Boolean {
        tokenMemo[name]?.let { return it }
        val r = rules.tokenKeys.getValue(name)
        val h = hits
        val ids = if (h == null) null else rules.index.tokenLiterals(name)
        // joined is built only once some key passes the index check and reaches contains.
        val hit = r.indices.any { i -> (ids == null || h!![ids[i]]) && joined.contains(r[i]) }
        tokenMemo[name] = hit
        return hit
    }

    // getValue throws NoSuchElementException for a name that features lacks.
    fun feature(name: String): Boolean = features.getValue(name) // Feature flags are always known.
}
