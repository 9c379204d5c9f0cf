package com.pritevo.app.shield.pack

/** 판정 결과와 그 판정에 쓰인 정책·버전. */
class LiveVerdict(
    val verdict: ShieldPackCore.Verdict,
    val policy: ScamPolicy,
    val version: Int,
) {
}
