package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest

/** Carga las solicitudes del hogar indicado. */
suspend fun loadRequestsFor(model: FamilyViewModel, it: String): List<BridgeRequest> = model.loadRequestsFor(it)
