/*
 * Builds display cards from host records and answers per-card questions about them. No host or a
 * single host yields one card keyed "legacy"; several hosts yield one card each, keyed by scope id
 * or member id. The helpers below read those card fields.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.HostProtectionsDto
import com.pritevo.app.family.net.ShieldStatus

fun hostCards(
    hosts: List<HostDto>,
    legacyName: String,
    legacyShield: ShieldStatus,
): List<HostCard> {
    // With no hosts, the card uses the caller's fallback name and shield.
    if (hosts.isEmpty()) {
        return listOf(
            HostCard(
                key = "legacy",
                name = legacyName,
                shieldStatus = legacyShield,
                isFirst = true,
            ),
        )
    }
    // A lone host also gets the legacy key and leaves memberId null, so protectionsForCard returns
    // every entry for it.
    if (hosts.size == 1) {
        val host = hosts.first()
        return listOf(
            HostCard(
                key = "legacy",
                name = host.name,
                shieldStatus = host.shieldStatus,
                isFirst = true,
                voiceprint = host.voiceprint,
            ),
        )
    }
    // Only index 0 is marked first; a blank scopeId is stored as null, so showsJournalPanic cannot
    // match it.
    return hosts.mapIndexed { index, host ->
        HostCard(
            // La clave es el scopeId, o el memberId si el scopeId está vacío.
            key = (host.scopeId.ifBlank { host.memberId }),
            name = host.name,
            shieldStatus = host.shieldStatus,
            isFirst = index == 0,
            memberId = host.memberId,
            scopeId = host.scopeId.takeIf { it.isNotBlank() },
            voiceprint = host.voiceprint,
        )
    }
}

/**
 * A null voiceprint counts as not missing.
 */
fun HostCard.missingVoiceprint(): Boolean = voiceprint == "missing"

fun HostCard.showsJournalPanic(personalId: String): Boolean =
    key == "legacy" || (scopeId != null && scopeId == personalId)

fun protectionsForCard(
    card: HostCard,
    all: List<HostProtectionsDto>,
): List<HostProtectionsDto> {
    // For a card without memberId, three protections for two members all come back unfiltered.
    val memberId = card.memberId ?: return all
    return all.filter { it.memberId == memberId }
}
