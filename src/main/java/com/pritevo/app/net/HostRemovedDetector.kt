/*
 * Flags a 401 whose JSON body has an "error" value of "host_removed", and allows clearing only
 * when the token that was sent is non-blank and equals the current token.
 */
package com.pritevo.app.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object HostRemovedDetector {
    private val json = Json { ignoreUnknownKeys = true }
    fun isHostRemoved(status: Int, body: String): Boolean {
        if (status != 401) return false
        // Malformed JSON, a non-object body or a non-primitive "error" gives null instead of
        // throwing, so the check returns false.
        val err = runCatching {
            val el = json.parseToJsonElement(body)
            (el as? JsonObject)?.get("error") as? JsonPrimitive
        }.getOrNull()
        return err?.contentOrNull == "host_removed"
    }

    fun shouldClear(sentToken: String?, ownToken: String?, status: Int, body: String): Boolean =
        !sentToken.isNullOrBlank() && sentToken == ownToken && isHostRemoved(status, body)
}
