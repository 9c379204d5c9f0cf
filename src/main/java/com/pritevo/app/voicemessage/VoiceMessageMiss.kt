package com.pritevo.app.voicemessage

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.memory.PersonNameKey

/**
 * When someone asks for a person's own message and Narea does not have it, she says so plainly
 * and offers the ones she does have.
 *
 * Pure wording, no state — unit-testable.
 */
object VoiceMessageMiss {

    /**
     * @param requested the person the user named
     * @param available names Narea actually has messages from
     */
    fun sentence(requested: String, available: List<String>, lang: String = HostLanguage.current): String {
        // Drops the requested person's own entries, by full or first name, and keeps only the
        // first name per PersonNameKey so no one is offered twice.
        val others = available.filter { !VoiceMessageResolver.sameMember(it, requested) }.distinctBy { PersonNameKey.of(it) }
        if (!HostLanguage.isDutch(lang)) {
            var head = "I don't have a recorded message from $requested."
            head += when (others.size) {
                0 -> ""
                1 -> " I do have one from ${others[0]}. Shall I play that?"
                else -> " I do have some from ${others.dropLast(1).joinToString(", ")} and ${others.last()}. Who would you like to hear?"
            }
            return head
        }
        var s = "Ik heb geen ingesproken berichtje van $requested."
        s += when (others.size) {
            0 -> ""
            1 -> " Wel van ${others[0]}. Zal ik die afspelen?"
            else -> " Wel van ${others.dropLast(1).joinToString(", ")} en ${others.last()}. Wie wil je horen?"
        }
        return s
    }
}
