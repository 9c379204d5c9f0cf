package com.pritevo.app.family.ui

import com.pritevo.app.family.net.ApiHttpException
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.family.net.DomainAccessDeniedException
import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.grants
import java.util.concurrent.CancellationException

/**
 * "Samengevoegd zien": haal de open verzoeken van de gekoppelde hosts op en voeg ze samen in
 * één lijst. De host waar het verzoek op staat blijft zichtbaar (scope-id en hostnaam per verzoek).
 */
object MergedRequests {

    /** Het domein dat een host moet toestaan voordat we zijn verzoeken ophalen. */
    const val DOMAIN = "SAFETY_ALERTS"

    /**
     * Wiens reactie nodig is bij **dit** verzoek: de naam van de host waarop het verzoek openstaat;
     * [fallback] als geen item past of die naam leeg is.
     */
    fun hostNameOf(items: List<HostRequest>, requestId: String, fallback: String): String =
        items.firstOrNull { it.request.id == requestId }?.hostName?.takeIf { it.isNotBlank() }
            ?: fallback

    /**
     * Op welke hosts de open verzoeken worden opgehaald. Met **meer dan één** host alle hosts met een
     * scope-id die [DOMAIN] toestaan; met **één** of geen de geselecteerde.
     */
    fun scopesToLoad(hosts: List<HostDto>, fallbackId: String): List<String> =
        if (hosts.size > 1) {
            // Alleen hosts die [DOMAIN] toestaan en een scope-id hebben.
            hosts.filter { it.scopeId.isNotBlank() && it.grants(DOMAIN) }.map { it.scopeId }
        } else {
            // Geen host gekoppeld of precies één: de geselecteerde.
            listOf(HostSelection.resolve(hosts, fallbackId, selected = null))
        }

    /**
     * Haal de open verzoeken van alle relevante hosts op via [fetch] en voeg ze samen. Per host mag
     * het ophalen mislukken **mits er meer zijn**: dan houden we de rest en melden we, behalve bij een
     * weigering (403), een gedeeltelijk beeld ([MergedLoad.partial]) in plaats van de hele lijst weg
     * te gooien.
     *
     * Met **een** host (of geen) valt de fout omhoog, dan is er niets om op terug te vallen.
     *
     * [fetch] krijgt een scope-id en geeft de open verzoeken van die host terug.
     */
    internal suspend fun load(
        hosts: List<HostDto>,
        fallbackId: String,
        legacyName: String?,
        fetch: suspend (String) -> List<BridgeRequest>,
    ): MergedLoad {
        val merged = ArrayList<HostRequest>()
        // Stays false when every failure was a denial or a 403; those hosts simply drop out.
        var partial = false
        // With several hosts where none grants the domain or has a scope-id, this runs zero times
        // and the result is empty and not partial.
        for (scope in scopesToLoad(hosts, fallbackId)) {
            val fetched = try {
                // Hosts are fetched one after another, so a slow host delays all later ones.
                fetch(scope)
            } catch (e: DomainAccessDeniedException) {
                // Host weigert het domein: met meer hosts tonen we de andere, zonder gedeeltelijk
                // beeld; met één gooien we door.
                if (hosts.size <= 1) throw e
                continue
            } catch (e: ApiHttpException) {
                // The check uses hosts.size, not the scope count: with several hosts where only
                // one grants the domain, its failure is still skipped and the list ends up empty.
                if (hosts.size <= 1) throw e
                // Een 403 slaan we stil over; elke andere HTTP-fout maakt het beeld gedeeltelijk.
                if (e.code != 403) partial = true
                continue
            } catch (e: CancellationException) {
                // Must come before the catch-all below, otherwise a cancelled coroutine would be
                // swallowed as an unreachable host and marked partial.
                throw e                     // annulering: doorgooien, niet als gedeeltelijk tellen
            } catch (e: Exception) {
                // Host onbereikbaar: die slaan we over en tonen de rest als gedeeltelijk beeld.
                if (hosts.size <= 1) throw e
                partial = true
                continue
            }
            // The name is looked up only for hosts that answered; legacyName is used here, while
            // scopesToLoad passes null.
            val name = HostSelection.nameFor(hosts, scope, legacyName.orEmpty())
            for (r in fetched) merged.add(HostRequest(scope, name, r))
        }
        // Sorting happens once over all hosts, so the order fetch returned per host is not kept.
        return MergedLoad(merge(merged), partial)
    }

    /**
     * De samengevoegde lijst: alles over alle hosts, nieuwste eerst. Bewust een eenvoudige sortering
     * op `at` met de id als tweede sleutel, zodat gelijke tijdstempels niet elke poll van plek
     * wisselen.
     */
    fun merge(items: List<HostRequest>): List<HostRequest> =
        items.sortedWith(compareByDescending<HostRequest> { it.request.at }.thenBy { it.request.id })

    /**
     * Zijn er **nieuwe** open SOS'en bijgekomen sinds de vorige poll? De eerste ronde
     * ([previouslySeen] = null) is altijd stil: dat is het startpunt, geen gebeurtenis.
     */
    fun hasNewSos(previouslySeen: Set<String>?, sosIds: Set<String>): Boolean =
        previouslySeen != null && (sosIds - previouslySeen).isNotEmpty()

    /**
     * Tel de open verzoeken die **nog niet gezien** zijn: nieuwer dan het gezien-tijdstip van hun host.
     *
     * Ontbreekt een host in de map, dan tellen al zijn verzoeken als nieuw.
     */
    fun unseenCount(items: List<HostRequest>, seenAtByScope: Map<String, Long>): Int =
        items.count { it.request.at > (seenAtByScope[it.scopeId] ?: 0L) }

    /** Het nieuwste `at` per host. */
    fun latestByScope(items: List<HostRequest>): Map<String, Long> =
        items.groupBy { it.scopeId }.mapValues { (_, rs) -> rs.maxOf { it.request.at } }

    /** Toon de host-naam alleen bij samengevoegd zien (meer dan één host). */
    fun showHostLabel(hosts: List<HostDto>): Boolean = hosts.size > 1
}
