package com.pritevo.app.family.ui

import com.pritevo.app.family.net.HostDto

/**
 * Welke ouder is geselecteerd, en wat hoort erbij.
 */
internal object HostSelection {

    /**
     * De ouder-scope die getoond wordt. Is de selectie niet (meer) bekend? Dan
     * val terug op de eerste ouder, en anders op het eigen huishouden.
     *
     * @param selected de opgeslagen selectie; is die niet bekend, val dan stil
     *   terug i.p.v. een lege pagina te tonen
     */
    fun resolve(hosts: List<HostDto>, householdId: String, selected: String?): String {
        // Blank ids are dropped, so a blank selection never matches. A list of only blank ids
        // falls back to householdId.
        val known = hosts.map { it.scopeId }.filter { it.isNotBlank() }
        return if (selected != null && selected.isNotBlank() && selected in known) {
            selected
        } else {
            // Example: hosts "a" and "b" with selected "c" give "a". No hosts give householdId.
            known.firstOrNull() ?: householdId
        }
    }

    /**
     * De naam van de ouder waar [scopeId] op wijst, of [legacyName] als die ouder
     * niet bekend is of geen naam heeft.
     */
    fun nameFor(hosts: List<HostDto>, scopeId: String, legacyName: String): String =
        hosts.firstOrNull { it.scopeId == scopeId }?.name?.takeIf { it.isNotBlank() } ?: legacyName

    /**
     * De sleutel voor "nog niet eerder getoond". Het huishouden zelf en de eerste
     * ouder gebruiken de huishouden-sleutel; andere ouders krijgen hun scope-id
     * erachter.
     */
    fun seenKey(hosts: List<HostDto>, householdId: String, scopeId: String): String {
        // The first host shares the bare household key. If another host moves to the front of the
        // list, its seen-state moves to that key too.
        val registered = scopeId == householdId || scopeId == hosts.firstOrNull()?.scopeId
        return if (registered) householdId else "$householdId|$scopeId"
    }

    /** Toon de wisselaar alleen als er iets te wisselen valt. */
    fun showPicker(hosts: List<HostDto>): Boolean = hosts.size > 1
}
