package com.pritevo.app.shield.pack

/**
 * 의심구 조건식 추출기.
 *
 * 정규식 패턴에서 **모든** 매칭이 반드시 포함해야 하는 리터럴들의 AND/OR 조건식을 뽑는다.
 * 증명할 수 없는 구간은 조건을 약화(포기)하는 쪽으로만 처리한다.
 */
object LiteralExtractor {

    /** 조건식. */
    sealed interface SCond {
        object True : SCond
        class Lit(val s: String) : SCond
        class And(val items: List<SCond>) : SCond
        class Or(val items: List<SCond>) : SCond

        /** Cond 로 변환 — True 는 null. */
        fun intern(id: (String) -> Int): Cond? = when (this) {
            is True -> null
            is Lit -> Cond.Lit(id(s))
            is And -> Cond.All(items.map { it.intern(id) ?: error("simplified And holds True") })
            is Or -> Cond.AnyOf(items.map { it.intern(id) ?: error("simplified Or holds True") })
        }
    }

    /** 추출 결과 단위: exact 집합이 있으면 조건식은 그로부터 파생된다. */
    private class Info(val exact: Set<String>?, val cond: SCond)

    private val EMPTY = exactInfo(setOf(""))
    private val UNKNOWN = Info(null, SCond.True)

    // ── AND/OR 조건식 생성기 ──
    private fun and(items: List<SCond>): SCond {
        val flat = ArrayList<SCond>()
        for (x in items) {
            // True adds no requirement, so it is dropped. Nested And items are flattened into this
            // one.
            if (x == SCond.True) continue
            if (x is SCond.And) flat.addAll(x.items) else flat += x
        }
        return when (flat.size) {
            0 -> SCond.True
            1 -> flat[0]
            else -> SCond.And(flat)
        }
    }

    private fun or(items: List<SCond>): SCond {
        val flat = ArrayList<SCond>()
        for (x in items) {
            // One unconstrained alternative makes the whole OR unconstrained.
            if (x == SCond.True) return SCond.True
            if (x is SCond.Or) flat.addAll(x.items) else flat += x
        }
        val lits = flat.filterIsInstance<SCond.Lit>().map { it.s }.toSet()
        // A literal that contains a shorter literal from the same OR is dropped, because any text
        // holding the longer one also holds the shorter. For example, {"abc","b"} becomes
        // Lit("b").
        flat.removeAll { it is SCond.Lit && lits.any { l -> l != it.s && it.s.contains(l) } }
        return when (flat.size) {
            0 -> SCond.True
            1 -> flat[0]
            else -> SCond.Or(flat)
        }
    }

    private fun exactInfo(set: Set<String>): Info {
        // If the set contains the empty string, a match may contain none of the members, so
        // nothing is required.
        val cond = if (set.contains("")) SCond.True else or(set.map { SCond.Lit(it) })
        return Info(set, cond)
    }

    /** 집합 곱의 원소 수·문자열 길이 상한. */
    private const val CAP = 16
    private const val MAX_LEN = 128

    /**
     * 패턴 → 필수 조건식. 지원하지 않는 문법이거나 조건이 항상 참이면 `null`.
     */
    fun condition(src: String): SCond? {
        return try {
            val p = Parser(src)
            val r = p.alternation()
            if (p.i != src.length) return null                // 전체를 소비하지 못함 = 입장 불가
            // True is a singleton object, so the identity check is enough.
            if (r.cond === SCond.True) null else r.cond
        } catch (_: Unsupported) {
            null                                              // 지원하지 않는 문법
        }
    }

    /** 집합 곱(concat) — 길이·개수 상한 초과 시 null(보수적 포기). */
    private fun product(a: Set<String>, b: Set<String>): Set<String>? {
        // Gives up before building anything too large: 4 strings times 5 strings is 20, which
        // exceeds CAP 16, so the result is null even if every string is short.
        if (a.size * b.size > CAP) return null
        val out = LinkedHashSet<String>()
        for (x in a) for (y in b) {
            if (x.length + y.length > MAX_LEN) return null
            out.add(x + y)
        }
        return out
    }

    private class Parser(val src: String) {
        var i = 0

        // alternation := sequence ('|' sequence)*
        fun alternation(): Info {
            val alts = ArrayList<Info>()
            alts.add(sequence())
            while (i < src.length && src[i] == '|') {
                i++
                alts.add(sequence())
            }
            if (alts.size == 1) return alts[0]
            val allExact = alts.all { it.exact != null }
            if (allExact) {
                // For example, "ab|cd" becomes {"ab","cd"}. If the union exceeds CAP, this falls
                // back to an OR of the per-alternative conditions.
                val union = LinkedHashSet<String>().apply { alts.forEach { addAll(it.exact!!) } }
                if (union.size <= CAP) return exactInfo(union)
            }
            // exact 합집합이 불가하면 각 대안 조건의 OR
            return Info(null, or(alts.map { it.cond }))
        }

        // sequence := (quantified atom)*
        fun sequence(): Info {
            val conds = ArrayList<SCond>()
            fun flush(set: Set<String>) {
                if (!set.contains("")) conds += or(set.map { SCond.Lit(it) })
            }
            var pending = setOf("")
            var allExact = true
            // Stops at '|' or ')' without consuming it. alternation() and the group code in atom()
            // consume those characters.
            while (i < src.length && src[i] != '|' && src[i] != ')') {
                val item = quantified(atom())
                val ex = item.exact
                if (ex != null) {
                    // Exact pieces concatenate into pending. For example, "ab" then [cd] gives
                    // {"abc","abd"}.
                    val p = product(pending, ex)
                    if (p != null) {
                        pending = p
                        continue
                    }
                    // 곱 상한 초과: 누적을 조건으로 확정, 본조각은 새 누적으로
                    allExact = false
                    // Pending is fixed as a condition before the overflowing piece starts a new
                    // accumulation, so no earlier literal is lost.
                    flush(pending)
                    pending = ex
                    continue
                }
                allExact = false                        // unknown 조각은 그 조건을 그대로 추가
                flush(pending)
                // The unknown piece breaks adjacency, so later literals cannot be joined to
                // earlier ones.
                pending = setOf("")
                conds += item.cond
            }
            if (allExact) return exactInfo(pending)
            flush(pending)
            return Info(null, and(conds))
        }

        /** atom 뒤의 수량자를 처리한다. min≥1 이면 atom 의 조건이 유지된다. */
        fun quantified(a: Info): Info {
            if (i >= src.length) return a
            // (min, max); max = -1 은 상한 없음
            val (min, max) = when (src[i]) {
                '*' -> { i++; 0 to -1 }
                '+' -> { i++; 1 to -1 }
                '?' -> { i++; 0 to 1 }
                '{' -> {
                    val close = src.indexOf('}', i)        // 형식이 맞지 않는 `{` 는 포기
                    val m = if (close >= 0) QUANT.matchEntire(src.substring(i, close + 1)) else null
                    if (m == null) throw Unsupported()
                    i = close + 1
                    val lo = m.groupValues[1].toInt()
                    val hi = when {
                        m.groupValues[2].isEmpty() -> lo              // {n}
                        m.groupValues[3].isEmpty() -> -1              // {n,}
                        else -> m.groupValues[3].toInt()              // {n,m}
                    }
                    lo to hi
                }
                else -> return a
            }
            // A trailing '?' only changes laziness. It does not change which strings can match, so
            // it is skipped.
            if (i < src.length && src[i] == '?') i++                  // lazy 표식은 무시
            if (i < src.length && (src[i] in "*+?{")) throw Unsupported()  // 중첩 수량자(possessive 등)는 포기
            if (max == 0) return EMPTY                                // atom{0} = 빈 문자열
            val ex = a.exact
            // `?` keeps an exact set with "" added. The condition becomes True, but the set still
            // concatenates: x(ab)? gives {"x","xab"}.
            if (min == 0) {
                // 0회 가능: `?` 는 exact 집합에 빈 문자열을 더해 유지, 그 외는 포기
                return if (min == 0 && max == 1 && ex != null && ex.size + 1 <= CAP) exactInfo(ex + "") else UNKNOWN
            }
            if (min == 1 && max == 1) return a
            // For example, (a|b){3} gives 8 strings. More repeats, or an overflow that leaves p
            // null, fall through to keeping only the condition.
            if (ex != null && min == max && min <= 4) {
                // 고정 반복은 exact 집합의 곱으로 유지
                var p: Set<String>? = setOf("")
                repeat(min) { p = p?.let { acc -> product(acc, ex) } }
                p?.let { return exactInfo(it) }
            }
            // 그 밖의 min≥1 반복은 조건만 유지
            return Info(null, a.cond)
        }

        // atom := literal | . | ^ | $ | group | class | \쌍
        fun atom(): Info = when (val c = src[i]) {
            '^', '$' -> { i++; EMPTY }                  // 앵커 — 0-폭
            '.' -> { i++; UNKNOWN }                      // 임의 문자 — 출현 보장 아님 = 포기
            '(' -> {
                // (?:…) 는 투명, 전후방 탐색은 0-폭으로 취급, 그 밖의 (? 구문은 포기
                val lookbehind = src.startsWith("(?<=", i) || src.startsWith("(?<!", i)
                val lookaround = src.startsWith("(?=", i) || src.startsWith("(?!", i) || lookbehind
                val plain = src.startsWith("(?:", i)
                if (!lookaround && !plain && src.startsWith("(?", i)) throw Unsupported()   // 이름 있는 그룹·인라인 플래그 등은 포기
                // "(?<=" and "(?<!" are 4 characters long, "(?=", "(?!" and "(?:" are 3, and a
                // plain '(' is 1.
                i += if (lookbehind) 4 else if (lookaround || plain) 3 else 1
                val inner = alternation()
                if (i >= src.length || src[i] != ')') throw Unsupported()
                i++
                if (lookaround) EMPTY else inner
            }
            '[' -> {
                // 문자 클래스. 부정 클래스는 포기, 그 밖은 smallClass 로 처분
                var j = i + 1
                val negated = j < src.length && src[j] == '^'
                if (negated) j++
                if (j < src.length && src[j] == ']') throw Unsupported()   // 빈 클래스형은 포기
                val start = j
                // An escaped character is skipped as a pair, so "\]" does not end the class.
                while (j < src.length && src[j] != ']') j += if (src[j] == '\\') 2 else 1
                if (j >= src.length) throw Unsupported()
                i = j + 1
                if (negated) UNKNOWN else smallClass(src.substring(start, j))
            }
            ')', ']', '{', '}', '*', '+', '?', '|' -> throw Unsupported()
            '\\' -> {
                if (i + 1 >= src.length) throw Unsupported()
                val n = src[i + 1]
                i += 2
                when (n) {
                    'b', 'B' -> EMPTY                                     // 단어경계 — 0-폭
                    'd', 'D', 'w', 'W', 's', 'S' -> UNKNOWN              // 클래스 shorthand = 포기
                    'p', 'P' -> {
                        // \p{…} 속성 클래스 = 포기
                        if (i >= src.length || src[i] != '{') throw Unsupported()
                        val end = src.indexOf('}', i)
                        if (end < 0) throw Unsupported()
                        i = end + 1
                        UNKNOWN
                    }
                    'n' -> literal('\n'); 't' -> literal('\t'); 'r' -> literal('\r')
                    'f' -> literal('\u000C'); 'v' -> literal('\u000B')
                    else -> if (n.isLetterOrDigit() || n == '_') throw Unsupported() else literal(n)
                }
            }
            else -> { i++; literal(c) }
        }

        /** 문자 클래스 처분 — 원소가 모두 리터럴로 접히면 exact 집합, 아니면 포기. */
        private fun smallClass(body: String): Info {
            val members = LinkedHashSet<String>()
            var k = 0
            while (k < body.length) {
                var ch = body[k]
                if (ch == '\\') {
                    if (k + 1 >= body.length) return UNKNOWN
                    val n = body[k + 1]
                    if (n.isLetterOrDigit() || n == '_') return UNKNOWN   // 클래스 shorthand = 포기
                    ch = n
                    k += 2
                } else {
                    // A '-' at the start or end of the class is a literal. Anywhere else it forms
                    // a range.
                    if (ch == '-' && k != 0 && k != body.length - 1) return UNKNOWN   // 범위 = 포기
                    k++
                }
                // A character that ShieldFold.literal does not fold makes the whole class unknown.
                members += ShieldFold.literal(ch) ?: return UNKNOWN
            }
            return if (members.size in 1..CAP) exactInfo(members) else UNKNOWN
        }

        private fun literal(ch: Char): Info {
            // 접기 결과가 없는 문자는 포기
            val f = ShieldFold.literal(ch) ?: return UNKNOWN
            return exactInfo(setOf(f))
        }
    }

    /**
     * Used only for control flow, so suppression and stack-trace capture are disabled to keep
     * throwing cheap.
     */
    private class Unsupported : RuntimeException(null, null, false, false)

    /**
     * Group 1 is the minimum, group 2 is the optional ",max" part, and group 3 is the max digits,
     * which may be empty.
     */
    private val QUANT = Regex("\\{([0-9]+)(,([0-9]*))?\\}")
}
