/*
 * Serializable wrapper that holds a list of BridgeRequest values under the key requests.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class RequestsResponse(val requests: List<BridgeRequest>)
