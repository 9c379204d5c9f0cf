package com.pritevo.app.voicemessage

import com.pritevo.app.memory.PersonNameKey
import java.time.Duration
import java.time.Instant

/**
 * Picks which recorded voice message Narea should play — or returns null, in which case Narea
 * says she doesn't have one (see [VoiceMessageMiss]).
 *
 * Priority, given a situation (or none):
 *  1. a message whose situationTag classifies to the asked situation; child-recorded first, then newest;
 *  2. a member was named → that member's general message, else any message of that member;
 *  3. otherwise → a general message, child-recorded first, then newest.
 *
 * Pure — unit-testable.
 */
object VoiceMessageResolver {

    /** Messages older than this many days count as stale. */
    const val STALE_AFTER_DAYS = 60L

    /**
     * A blank name gives null here, whereas pick would fall back to all messages.
     */
    fun forName(messages: List<VoiceMessage>, name: String): VoiceMessage? =
        if (name.isNotBlank()) pick(messages, name, null) else null

    /**
     * @param situation free-text situation from the user ("de dokter", "medicijnen") or null
     * @return the message to play, or null when Narea should say she doesn't have it
     */
    fun pick(messages: List<VoiceMessage>, name: String?, situation: String?): VoiceMessage? {
        val asked = VoiceSituation.classify(situation)
        val forName = name?.takeIf { it.isNotBlank() }
        // With a name, the pool holds only that member's messages, so a named person with none
        // yields null even if others exist.
        val pool = forName?.let { messages.filter { m -> sameMember(m.memberName, it) } } ?: messages
        if (pool.isEmpty()) return null

        if (asked != null) {
            // When no situation message matches, this falls through to the name or general choice
            // below.
            pool.filter { it.kind == "situation" && VoiceSituation.classify(it.situationTag) == asked }
                .sortedWith(familyFirstNewest).firstOrNull()?.let { return it }
        }

        // The member was named but has no matching situation message → their general message,
        // else whatever we have for that person.
        if (forName != null) {
            // No family-first sort here; the first match in list order wins.
            return pool.firstOrNull { it.kind == "general" } ?: pool.firstOrNull()
        }

        // No name: the preferred general message.
        return pool.filter { it.kind == "general" }.sortedWith(familyFirstNewest).firstOrNull()
    }

    /** Children first, then newest. */
    private val familyFirstNewest = compareBy<VoiceMessage> { if (it.memberRole == "child") 0 else 1 }
        .thenByDescending { it.recordedAt }

    /** Also matches when only the first names agree. */
    fun sameMember(memberName: String, requested: String): Boolean {
        if (PersonNameKey.sameName(memberName, requested)) return true
        // First-name fallback: "Anna de Vries" and "Anna" compare "Anna" with "Anna", so two
        // people sharing a first name also match.
        val a = memberName.trim().substringBefore(' ')
        val b = requested.trim().substringBefore(' ')
        return PersonNameKey.sameName(a, b)
    }

    /** True if the message is older than [STALE_AFTER_DAYS]; false when the date can't be parsed. */
    fun isStale(recordedAtIso: String, now: Instant = Instant.now()): Boolean =
        runCatching { Instant.parse(recordedAtIso).isBefore(now.minus(Duration.ofDays(STALE_AFTER_DAYS))) }
            .getOrDefault(false)
}
