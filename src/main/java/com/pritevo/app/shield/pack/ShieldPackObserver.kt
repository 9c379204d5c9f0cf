package com.pritevo.app.shield.pack

/**
 * 공유 팩을 실시간 경로에 섀도로 붙이는 비차단 관찰자.
 *
 * **보장**: 어떤 경로에서도 action을 내리지 않는다. core가 판정을 내지 않으면
 * 아무것도 하지 않는다. 평가 예외도 삼킨다(팩은 best-effort). 텍스트는 기록하지
 * 않는다 — 이벤트는 rule id, 밴드, 기존 밴드, 채널뿐이다.
 */
class ShieldPackObserver(
    private val core: ShieldPackCore,
    private val sink: ShieldPackShadowSink,
) {
    fun observe(text: String, sourceApp: String, channel: String, legacyBand: String): ShieldPackShadowEvent? {
        return try {
            val v = core.assess(text, sourceApp) ?: return null
            val event = ShieldPackShadowEvent.of(v.ruleIds, v.band, legacyBand, channel)
            // If the sink throws, the event is not returned and the caller gets null.
            sink.add(v.packVersion, v.version, event)
            event
        } catch (t: Throwable) {
            null
        }
    }
}
