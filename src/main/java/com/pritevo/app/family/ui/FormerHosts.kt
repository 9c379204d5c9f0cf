package com.pritevo.app.family.ui

import com.pritevo.app.family.net.FormerHostDto

/**
 * Zuivere regels voor het Familie-scherm over oude gastheren.
 */
object FormerHosts {
    /** Weergavenaam; neutrale tekst i.p.v. een lege naam. */
    fun displayName(host: FormerHostDto, neutral: String): String =
        host.name.trim().ifBlank { neutral }

    /** In een zin: neutrale referentie i.p.v. een lege/ontbrekende naam. */
    fun nameInSentence(host: FormerHostDto, neutralRef: String): String =
        host.name.trim().ifBlank { neutralRef }

    /** Alleen een nog niet verwijderde gastheer kan worden verwijderd. */
    fun canPurge(host: FormerHostDto): Boolean = !host.purged

    /** Sectie verschijnt alleen als er oude gastheren zijn én de gebruiker host is. */
    fun showSection(list: List<FormerHostDto>, isCaregiver: Boolean): Boolean =
        !isCaregiver && list.isNotEmpty()

    /** HTTP-status naar een reden-sleutel. */
    fun failure(status: Int): PurgeFailure = when (status) {
        // Only these five statuses get a specific reason. Every other status, including other 4xx
        // codes and 5xx codes such as 500 or 502, maps to OTHER.
        403 -> PurgeFailure.NOT_ALLOWED
        404 -> PurgeFailure.NOT_FOUND
        409 -> PurgeFailure.LEGACY_INCOMPLETE
        410 -> PurgeFailure.DISCONNECTED
        503 -> PurgeFailure.TRY_AGAIN
        else -> PurgeFailure.OTHER
    }
}
