package com.pritevo.app.family.ui

import com.pritevo.app.net.HostInviteResponse

/** Demande une invitation d'hôte pour le foyer. */
private class CreateHostInviteResBlock(
    private val model: FamilyViewModel,
    private val hh: String,
) {
    /**
     * Nothing is caught here; exceptions from createHostInvite reach the caller.
     */
    suspend fun invoke(): HostInviteResponse = model.api.createHostInvite(hh)
}
