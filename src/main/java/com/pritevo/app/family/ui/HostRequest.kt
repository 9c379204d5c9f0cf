package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest

/** Een verzoek met de scope en de naam van de ouder waar het bij hoort. */
data class HostRequest(val scopeId: String, val hostName: String, val request: BridgeRequest)
