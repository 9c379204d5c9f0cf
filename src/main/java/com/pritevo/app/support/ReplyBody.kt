/*
 * Serializable request body that carries the note text of a support-ticket reply.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class ReplyBody(val note: String)
