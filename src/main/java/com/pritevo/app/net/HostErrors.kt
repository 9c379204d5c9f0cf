/*
 * Turns failed host invite and redeem responses into typed failure values by combining the HTTP
 * status with the error code read from the JSON body. statusAndBody pulls the status and body out
 * of either exception type, ready to pass to invite or redeem.
 */
package com.pritevo.app.net

import com.pritevo.app.family.net.ApiHttpException
import kotlinx.serialization.json.Json

object HostErrors {
    /**
     * Ignoring unknown keys lets error bodies with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Any decode failure, such as an empty or non-JSON body, yields ErrBody() instead of throwing,
     * so only status-based branches can match.
     */
    private fun parse(body: String): ErrBody = runCatching {
        json.decodeFromString(ErrBody.serializer(), body)
    }.getOrDefault(ErrBody())

    /** Map an invite failure from status code + body. */
    fun invite(status: Int, body: String): HostInviteFailure {
        val err = parse(body)
        // A 409 whose error code matches neither branch falls through to Other.
        return when {
            // Member names are trimmed and blanks dropped, so [" a ", ""] becomes ["a"].
            status == 409 && err.error == "family_app_update_required" ->
                HostInviteFailure.UpdateRequired(err.members.map { it.name.trim() }.filter { it.isNotEmpty() })
            status == 409 && err.error == "host_limit_reached" -> HostInviteFailure.LimitReached
            status == 429 -> HostInviteFailure.RateLimited
            status == 403 -> HostInviteFailure.NotAllowed
            status == 410 -> HostInviteFailure.Disconnected
            status == 503 -> HostInviteFailure.TryAgain
            else -> HostInviteFailure.Other
        }
    }

    /** Map a redeem failure from status code + body. */
    fun redeem(status: Int, body: String): HostRedeemFailure {
        val err = parse(body)
        return when {
            // A 404 maps to INVALID_CODE whatever the body contains.
            status == 404 -> HostRedeemFailure.INVALID_CODE
            status == 409 && err.error == "host_limit_reached" -> HostRedeemFailure.LIMIT_REACHED
            status == 429 -> HostRedeemFailure.RATE_LIMITED
            else -> HostRedeemFailure.OTHER
        }
    }

    /** Pull a usable status + body out of a [NareaHttpException] or [ApiHttpException]. */
    fun statusAndBody(e: Throwable): Pair<Int, String>? = when (e) {
        is NareaHttpException -> e.code to e.body
        is ApiHttpException -> e.code to e.body
        else -> null
    }
}
