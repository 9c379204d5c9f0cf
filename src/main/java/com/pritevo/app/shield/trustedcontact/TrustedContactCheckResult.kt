/*
 * Holds one decision, the matched organization or null, and its reason.
 */
package com.pritevo.app.shield.trustedcontact

data class TrustedContactCheckResult(
    val decision: TrustedContactDecision,
    val organization: TrustedOrganization?,
    val reason: String
)
