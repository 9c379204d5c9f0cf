package com.pritevo.app.shield.pack

import java.util.concurrent.ConcurrentHashMap

/**
 * 시크릿 팩의 실시간 모양 판정. Core의 순수 모양 판정에 "언제 live로 쓰는가"의
 * 상태(stage·만료·블랙리스트·kill 스위치)만 얹는다.
 *
 * 보장:
 * - 아무 팩도 없거나 kill → null → 호출부가 평소 동작으로 그대로 처리.
 * - stage != active, 만료 → null.
 * - 팩에 liveReject가 있거나 평가가 실패 → null, 그 버전 블랙리스트(재시도 없음).
 * - 어느 것이든 항상 "팩 판정 없음(null)"으로 폴백한다.
 */
class ShieldPackLive(
    private val core: ShieldPackCore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    // Blacklisted versions are never removed, so a rejected version stays unused live for the life
    // of this instance.
    private val blacklisted = ConcurrentHashMap.newKeySet<Int>()

    fun isBlacklisted(version: Int): Boolean = version in blacklisted

    /**
     * 지금 live 판정에 써도 되는 팩이 있으면 그 판정, 아니면 null.
     * 텍스트는 받되 저장·로그하지 않는다. 예외도 null로 삼킨다.
     */
    fun decide(text: String, sourceApp: String): LiveVerdict? {
        return try {
            val ready = core.ready ?: return null
            if (core.killed) return null
            if (ready.stage != "active") return null
            if (ready.version in blacklisted) return null
            // An expiry equal to the current time already counts as expired.
            if (ready.expiresMs <= clock()) return null
            // A pack that declares liveReject is blacklisted and skipped before any text is
            // assessed.
            ready.liveReject?.let { blacklist(ready.version, it); return null }
            when (val o = core.assessOutcome(text, sourceApp)) {
                is ShieldPackCore.Outcome.Done ->
                    o.verdict?.let { LiveVerdict(it, ready.policy, ready.version) }
                is ShieldPackCore.Outcome.Failed -> {
                    // This blacklists the version reported by the failed outcome, which may differ
                    // from ready.version.
                    blacklist(o.version, o.word)
                    null
                }
                null -> null
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun blacklist(version: Int, word: String) {
        // add returns true only on first insertion, so each version is logged at most once; a
        // throwing log is ignored.
        if (blacklisted.add(version)) runCatching { log("shared pack v$version not used live: $word") }
    }
}
