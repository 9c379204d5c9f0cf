package com.pritevo.app.family.ui

import kotlinx.coroutines.flow.FlowCollector

/** Recharge les données à chaque émission du flux. */
private class RefreshCollector(private val model: FamilyViewModel) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored; every emission calls refresh(true).
     */
    override suspend fun emit(value: Unit) { model.refresh(true) }
}
