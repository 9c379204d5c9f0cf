package com.pritevo.app.family.ui

import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.FamilyApi

/** Lie un proche avec son code d'invitation. */
private class AddElderlyBlock(
    private val code: String,
    private val name: String,
    private val relationship: String,
    private val model: FamilyViewModel,
    private val onDone: (Boolean) -> Unit,
) {
    suspend fun run() {
        // Any exception from the redeem call or the local save reports false, so onDone runs once
        // either way.
        runCatching {
            val r = FamilyApi().redeem(code, name, relationship)
            FamilySession.addElderly(model.ctx, FamilySession.LinkedElderly(
                r.household.id, r.member.id, r.household.parentName,
                r.deviceToken ?: "", r.member.role))
            // Reread after saving so linkedList includes the entry just added.
            model.linkedList = FamilySession.allLinked(model.ctx)
        }.onSuccess { onDone(true) }
            .onFailure { onDone(false) }
    }
}
