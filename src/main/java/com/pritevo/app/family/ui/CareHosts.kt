package com.pritevo.app.family.ui

import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.Member

/**
 * Welke gastgezinnen een caregiver mag zien en kiezen; wie geen caregiver is,
 * ziet altijd alles.
 */
object CareHosts {

    /**
     * Without explicit care scopes, a member reaches only the given household.
     */
    fun scopesOf(member: Member, householdId: String): List<String> =
        member.careScopes ?: listOf(householdId)

    fun canReach(member: Member, householdId: String, scopeId: String): Boolean =
        scopeId in scopesOf(member, householdId)

    /**
     * The match needs both the id and the caregiver role. A null or unknown myMemberId returns the
     * hosts unfiltered.
     */
    fun allowedHosts(
        hosts: List<HostDto>,
        members: List<Member>,
        myMemberId: String?,
        householdId: String,
    ): List<HostDto> {
        // Onbekend wie er leest of de lezer is geen caregiver: geen beperking.
        val me = members.firstOrNull { it.id == myMemberId && it.role == "caregiver" }
            ?: return hosts
        // A caregiver whose scopes lack a host's scopeId never sees that host, so the result can
        // be empty.
        return hosts.filter { canReach(me, householdId, it.scopeId) }
    }

    /** Keuze pas tonen bij echt een keuze — met maar één gastgezin niet. */
    fun showHostChoice(hosts: List<HostDto>): Boolean = hosts.size > 1

    /** Wat er vóórgekozen is: het eerste gastgezin uit de lijst. */
    fun defaultSelection(hosts: List<HostDto>): Set<String> =
        hosts.firstOrNull()?.scopeId?.let { setOf(it) } ?: emptySet()

    /**
     * Wat al is aangekruist als het sheet opent (edit): alleen de gastgezinnen die
     * het lid mag bereiken.
     */
    fun currentSelection(member: Member, hosts: List<HostDto>, householdId: String): Set<String> =
        hosts.filter { canReach(member, householdId, it.scopeId) }.map { it.scopeId }.toSet()

    /** Aan of uit zetten. */
    fun toggle(selection: Set<String>, scopeId: String): Set<String> =
        if (scopeId in selection) selection - scopeId else selection + scopeId

    /**
     * Een link zonder gastgezin bestaat niet: zo'n uitnodiging zou niets ontsluiten.
     */
    fun canSave(selection: Set<String>): Boolean = selection.isNotEmpty()

    /**
     * De gekozen gastgezinnen in de volgorde van de lijst zelf, niet de volgorde
     * waarin er gekruist werd.
     */
    fun orderedScopeIds(hosts: List<HostDto>, selection: Set<String>): List<String> =
        hosts.map { it.scopeId }.filter { it in selection }

    /**
     * De gastgezinnen die op de uitnodiging komen te staan: alleen als er ook echt
     * een keuze was te maken, anders null.
     */
    fun codeScopeIds(hosts: List<HostDto>, selection: Set<String>): List<String>? {
        // With zero or one host there was no choice, so the result is null rather than a list.
        if (!showHostChoice(hosts)) return null
        // Selected ids not present in hosts are dropped, and the result can be empty.
        return orderedScopeIds(hosts, selection)
    }
}
