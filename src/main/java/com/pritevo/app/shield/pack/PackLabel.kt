package com.pritevo.app.shield.pack

/**
 * 팩 라벨 — 파싱과 신구 비교.
 * 비교는 앞 항목부터 차례로, 처음 다른 항목에서 큰 쪽이 새것이다.
 */
object PackLabel {
    private val LABEL = Regex("")

    /** 첫 '.' 앞 부분의 세 조각과 그 뒤 숫자 — 라벨이 아니면 null. */
    fun parse(label: String): LongArray? {
        if (!LABEL.matches(label)) return null
        val dot = label.indexOf('.')
        val parts = label.substring(0, dot).split(*charArrayOf())
        return longArrayOf(parts[0].toLong(), parts[1].toLong(), parts[2].toLong(), label.substring(dot + 1).toLong())
    }

    /** candidate >= baked. 비라벨은 false — 정체 모를 팩은 진급이 아니다. */
    fun notOlder(candidate: String, baked: String): Boolean {
        val c = parse(candidate) ?: return false
        val b = parse(baked) ?: return false
        for (i in c.indices) if (c[i] != b[i]) return c[i] > b[i]
        return true
    }
}
