package com.pritevo.app.shield

import com.pritevo.app.shield.rules.ShieldRules
import com.pritevo.app.shield.rules.ShieldRulesStore

/**
 * Controleert of een afzender vertrouwd is: de afzender (in kleine letters) bevat
 * een van de vertrouwde afzenders uit de regelset.
 */
object TrustedSenderAllowlist {
    fun isTrusted(sender: String, rules: ShieldRules = ShieldRulesStore.current()): Boolean {
        if (sender.isBlank()) return false
        val lower = sender.lowercase()
        return rules.trustedSenders.any { lower.contains(it) }
    }
}
