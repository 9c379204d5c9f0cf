package com.pritevo.app.shield.pack

/**
 * Automaton Aho-Corasick. Trie disimpan dalam struktur CSR: tepi tiap node
 * disimpan berurutan menurut char, jadi langkah goto cukup pencarian linear
 * (tepi sedikit) atau binary search. Hits di-keyed dengan indeks kata di [words].
 */
internal class AhoCorasick(words: List<String>) {

    private val literalCount = words.size

    private val first: IntArray
    private val edgeChar: CharArray
    private val edgeTarget: IntArray
    private val out: IntArray
    private val fail: IntArray
    private val dict: IntArray

    val nodes: Int get() = out.size

    init {
        // Empty words are skipped and never reported. Sorting puts shared prefixes next to each
        // other. The sort is stable, so for duplicate words only the later index is ever marked.
        val ids = words.indices.filter { words[it].isNotEmpty() }.sortedWith { a, b -> words[a].compareTo(words[b]) }

        var parentOf = IntArray(1024)
        var charOf = CharArray(1024)
        var outTmp = IntArray(1024)
        outTmp[0] = -1
        var n = 1

        // bangun trie dari kata terurut; stack menyimpan node per kedalaman,
        // jadi prefiks bersama dengan kata sebelumnya langsung dipakai ulang

        val stack = IntArray((ids.maxOfOrNull { words[it].length } ?: 0) + 1)

        var prevId = ""

        for (id in ids) {
            val word = words[id]
            var l = 0
            val lim = minOf(prevId.length, word.length)
            // l is the common prefix length with the previous word; stack[l] still holds that
            // prefix's node because words arrive sorted.
            while (l < lim && prevId[l] == word[l]) l++
            var cur = stack[l]

            for (k in l until word.length) {
                if (n == parentOf.size) {
                    parentOf = parentOf.copyOf(n * 2)
                    charOf = charOf.copyOf(n * 2)
                    outTmp = outTmp.copyOf(n * 2)
                }
                parentOf[n] = cur
                charOf[n] = word[k]
                outTmp[n] = -1
                cur = n++
                stack[k + 1] = cur
            }
            outTmp[cur] = id
            prevId = word
        }

        // bentuk CSR
        first = IntArray(n + 1)
        // Count children per parent one slot ahead, then prefix-sum: the edges of node p occupy
        // first[p] until first[p + 1]. Children are created in ascending char order, so each run
        // is sorted, which step relies on.
        for (s in 1 until n) first[parentOf[s] + 1]++
        for (s in 0 until n) first[s + 1] += first[s]
        edgeChar = CharArray(n - 1)
        edgeTarget = IntArray(n - 1)
        val cursor = first.copyOf(n)
        for (s in 1 until n) {
            val p = parentOf[s]
            val e = cursor[p]
            cursor[p] = e + 1
            edgeChar[e] = charOf[s]
            edgeTarget[e] = s
        }
        out = outTmp.copyOf(n)
        fail = IntArray(n)
        dict = IntArray(n)

        var qTail = 0
        val q = IntArray(n)
        // BFS from depth-1 nodes, whose fail stays 0, so fail[s] is final before its children are
        // processed.
        for (e in first[0] until first[1]) q[qTail++] = edgeTarget[e]
        var qHead = 0
        while (qHead < qTail) {
            val s = q[qHead++]
            for (e in first[s] until first[s + 1]) {
                val c = edgeChar[e]
                val t = edgeTarget[e]
                var f = fail[s]
                var gf = step(f, c)
                while (f != 0 && gf < 0) { f = fail[f]; gf = step(f, c) }
                val nf = if (gf < 0 || gf == t) 0 else gf
                fail[t] = nf
                // dict[t] is the nearest fail-chain node that ends a word; 0 means none.
                dict[t] = if (out[nf] >= 0) nf else dict[nf]
                q[qTail++] = t
            }
        }
    }

    /** Transisi goto; -1 = tidak ada tepi. Tepi tiap node terurut menurut char. */
    private fun step(s: Int, c: Char): Int {
        var lo = first[s]
        var hi = first[s + 1] - 1
        // With fewer than nine edges, a linear scan is used.
        if (hi - lo < 8) {
            for (e in lo..hi) if (edgeChar[e] == c) return edgeTarget[e]
            return -1
        }
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val mc = edgeChar[mid]
            when {
                mc < c -> lo = mid + 1
                mc > c -> hi = mid - 1
                else -> return edgeTarget[mid]
            }
        }
        return -1
    }

    /** hasil[i] = true kalau words[i] ditemukan di [text] (setelah dilipat lewat ShieldFold). */
    fun scan(text: String): BooleanArray {
        val hit = BooleanArray(literalCount)
        var state = 0
        for (ch in text) {
            val folded = ShieldFold.of(ch)
            // null feeds the char unchanged; otherwise each char of the folded result is fed in
            // order.
            if (folded == null) {
                state = feed(state, hit, ch)
            } else {
                for (f in folded) state = feed(state, hit, f)
            }
        }
        return hit
    }

    private fun feed(start: Int, hit: BooleanArray, ch: Char): Int {
        var s = start
        // ikuti fail link sampai ada transisi atau sampai root
        var nx = step(s, ch)
        while (nx < 0 && s != 0) { s = fail[s]; nx = step(s, ch) }
        s = if (nx >= 0) nx else 0
        // tandai semua kata yang berakhir di sini lewat dict link
        var o = if (out[s] >= 0) s else dict[s]
        // A marked word implies its whole dict chain was marked too, so the walk can stop there.
        while (o != 0 && !hit[out[o]]) {
            hit[out[o]] = true
            o = dict[o]
        }
        return s
    }
}
