package com.pritevo.app.shield.trustedcontact

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An organisation trusted to contact the user over SMS or e-mail.
 */
@Serializable
data class TrustedOrganization(
    @SerialName("") val id: String,
    val name: String,
    val domains: List<String> = emptyList(),
    val senders: List<String> = emptyList(),
    val numbers: List<String> = emptyList(),
)
