package com.pritevo.app.shield.pack

/**
 * Narea-Shield 거부 프리픽스 해석기 — ruleId 중 거부 시드로 쓸 것을 프리픽스로 고른다.
 * 아동 프로파일 프리픽스([CHILD_PREFIX])는 항상 들어간다.
 */
object NareaShieldProfile {

    /** 항상 차단 프로파일의 최소 프리픽스. */
    const val CHILD_PREFIX = "v2.child."

    /** 기본 프리픽스 + manifest 프리픽스(순서 유지, 중복 제거). */
    fun effectiveDenyPrefixes(fromManifest: Collection<String> = emptyList()): List<String> {
        val set = LinkedHashSet<String>()
        set.add(CHILD_PREFIX)
        set.addAll(fromManifest) // LinkedHashSet — 중복 자동 제거
        return set.toList()
    }

    /**
     * ruleId 컬렉션에서 거부 시드로 쓸 것만 남긴다. 프리픽스 매칭은 **대소문자 보존 그대로**.
     */
    fun denylistFor(ruleIds: Collection<String>, prefixes: Collection<String> = emptyList()): Set<String> {
        val deny = effectiveDenyPrefixes(prefixes)
        val out = HashSet<String>()
        for (id in ruleIds) if (deny.any { id.startsWith(it) }) out.add(id)
        return out
    }
}
