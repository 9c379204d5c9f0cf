package com.pritevo.app.shield.pack

import kotlinx.serialization.Serializable

/**
 * A locally-materialised shadow verdict: what the shipped pack would have
 * scored vs what legacy did. Holds only catalogue ids (allow-listed regex),
 * bands and channel labels; never the message, number, or any
 * account/transaction data. [of] enforces the allow-lists.
 */
@Serializable
class ShieldPackShadowEvent(
    val ruleIds: List<String>,
    val band: String,
    val legacyBand: String,
    val channel: String,
) {
    /**
     * Prints a count of rule ids, not the ids.
     */
    override fun toString(): String =
        "ShieldPackShadowEvent(rules=${ruleIds.size}, band=$band, legacy=$legacyBand, channel=$channel)"

    companion object {
        const val MAX_RULE_IDS = 40
        private val ID = Regex("^[A-Za-z0-9._-]{1,64}$")
        private val LABEL = Regex("^[A-Za-z_-]{1,20}$")
        private val BANDS = setOf("1", "2", "3", "shadow", "none")

        fun of(ruleIds: List<String>, band: String, legacyBand: String, channel: String): ShieldPackShadowEvent {
            require(band in BANDS) { "band" }
            // legacyBand may be one of BANDS (including numeric bands) or a LABEL.
            require(legacyBand in BANDS || LABEL.matches(legacyBand)) { "legacyBand" }
            require(LABEL.matches(channel)) { "channel" }
            // Ids beyond 40 are dropped silently, and only the kept ones are checked.
            val ids = ruleIds.take(MAX_RULE_IDS)
            require(ids.all { ID.matches(it) }) { "ruleId" }
            return ShieldPackShadowEvent(ids, band, legacyBand, channel)
        }
    }
}
