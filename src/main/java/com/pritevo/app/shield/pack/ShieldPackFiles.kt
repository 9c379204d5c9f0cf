/*
 * Carries one pack's manifest, raw file texts and deny prefixes into activate.
 */
package com.pritevo.app.shield.pack

class ShieldPackFiles(
    val manifest: ShieldPackManifest,
    val rulesJson: String,
    val policyJson: String,
    val vectorsJsonl: String,
    val denyPrefixes: List<String> = NareaShieldProfile.effectiveDenyPrefixes()
)
