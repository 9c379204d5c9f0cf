package com.pritevo.app.shield.pack

/**
 * 매칭기 사전 필터 — 매칭기 패턴에서 추출한 **필수 리터럴**을 단 한 번의 Aho-Corasick
 * 스캔으로 훑고, 필요한 리터럴이 없는 매칭기는 건너뛴다.
 */
class PatternIndex private constructor(
    private val literals: List<String>,
    /** 매칭기 이름 → 조건(null = 조건 없음, 항상 평가). */
    private val conditions: Map<String, Cond?>,
    /** wordIncludes 이름 → 항목별 리터럴 id(빈 항목은 -1 = 항상 통과). */
    private val wordLits: Map<String, IntArray>,
    private val tokenLits: Map<String, IntArray> = emptyMap(),
) {
    private val automaton = AhoCorasick(literals)

    val literalCount: Int get() = literals.size
    val nodeCount: Int get() = automaton.nodes

    /** 메시지 한 줄의 스캔 — 리터럴마다 참/거짓. */
    fun scan(text: String): BooleanArray = automaton.scan(text)

    /** 이 매칭기를 돌려도 되나? false = 맞을 가망 없음 → 건너뛴다. */
    fun mayMatch(name: String, hits: BooleanArray): Boolean {
        val c = conditions[name]
        return c == null || c.holds(hits)
    }

    /** wordIncludes 항목별 사전 검사. */
    fun wordMayMatch(name: String, entry: Int, hits: BooleanArray): Boolean {
        val id = wordLits.getValue(name)[entry]
        return id < 0 || hits[id]
    }

    /** wordIncludes 이름의 항목별 리터럴 id. */
    fun wordLiterals(name: String): IntArray = wordLits.getValue(name)

    /** tokenIncludes 이름의 항목별 리터럴 id. */
    fun tokenLiterals(name: String): IntArray = tokenLits.getValue(name)

    fun tokenMayMatch(name: String, entry: Int, hits: BooleanArray): Boolean =
        hits[tokenLits.getValue(name)[entry]]

    /** 매칭기가 어떤 필수 리터럴 조건으로 걸러지는지 설명한다. */
    fun describe(name: String): String =
        conditions[name]?.show(literals) ?: "always"

    /** 조건이 있는 매칭기 수. */
    val indexedPatterns: Int
        get() = conditions.values.count { it != null }

    companion object {
        /**
         * @param sources name → 매칭기 패턴 소스.
         * @param words wordIncludes 이름 → 항목들.
         * @param tokenKeys tokenIncludes 이름 → 키들 — 각 키에서 가장 긴 조각을 접어 리터럴로 쓴다.
         */
        fun build(
            sources: Map<String, String>,
            words: Map<String, List<String>>,
            tokenKeys: Map<String, List<String>> = emptyMap(),
        ): PatternIndex {
            val ids = LinkedHashMap<String, Int>() // 삽입 순 — id가 결정적
            val lit = { s: String -> ids.getOrPut(s) { ids.size } }
            val conditions = sources
                .filterKeys { it != "urlLike" } // urlLike는 색인하지 않는다
                .mapValues { (_, src) -> LiteralExtractor.condition(src)?.intern(lit) }
            val wordLits = words.mapValues { (_, list) ->
                IntArray(list.size) { if (list[it].isEmpty()) -1 else lit(ShieldFold.fold(list[it])) }
            }
            val tokenLits = tokenKeys.mapValues { (_, list) ->
                // 키의 조각 중 가장 긴 것(동률이면 앞쪽)
                IntArray(list.size) { i ->
                    lit(ShieldFold.fold(list[i].trim().split(*charArrayOf()).maxBy { it.length }))
                }
            }
            val literals = ArrayList<String>(ids.size)
            for (s in ids.keys) literals.add(s)
            return PatternIndex(literals, conditions, wordLits, tokenLits)
        }
    }
}
