package com.pritevo.app.family.ui

import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.FamilyApi

/** Relie un proche comme intervenant avec un code d'invitation intervenant. */
private class AddElderlyAsCaregiverBlock(
    private val code: String,
    private val name: String,
    private val model: FamilyViewModel,
    private val onDone: (Boolean) -> Unit,
) {
    suspend fun run() {
        runCatching {
            val r = FamilyApi().redeemCaregiver(code, name)
            FamilySession.addElderly(model.ctx, FamilySession.LinkedElderly(
                r.household.id, r.member.id, r.household.parentName,
                r.deviceToken ?: "", "caregiver"))
            // Reread after the save; a failure in either step reports false.
            model.linkedList = FamilySession.allLinked(model.ctx)
        }.onSuccess { onDone(true) }
            .onFailure { onDone(false) }
    }
}
