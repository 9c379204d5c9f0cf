/*
 * Checks when a fetched rule set may replace the active rules. A fresh EC P-256 key pair signs
 * texts, and its Base64 public key is handed straight to applyFetched, so the outcome depends only
 * on the signature, the stage and the version. Each refusal leaves the built-in rules in place,
 * and the final signed set with a higher version takes over.
 */
package com.pritevo.app.shield.rules

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules feed: only a signed, newer set for the asked stage replaces the active rules. */
class ShieldRulesStoreTest {

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    /**
     * The key's standard X.509 encoding in Base64, the form that applyFetched receives as the key
     * to verify with.
     */
    private val publicB64 = Base64.getEncoder().encodeToString(keys.public.encoded)

    /**
     * Signs the UTF-8 bytes of the text and uses the standard Base64 alphabet from java.util.
     */
    private fun sign(text: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(text.toByteArray(Charsets.UTF_8))
            sign()
        },
    )

    private fun rulesJson(version: Int, stage: String = "active") =
        """{"schema": 1, "version": $version, "stage": "$stage", "scamNumberPrefixes": ["+4479"]}"""

    @After
    fun reset() = ShieldRulesStore.setForTest(null)

    @Test
    fun onlyASignedNewerSetReplacesTheRules() {
        val builtIn = ShieldRulesStore.current()
        // One version above the built-in set, so only the version check can let it in.
        val newer = rulesJson(builtIn.version + 1)
        fun apply(json: String, sig: String?, stage: String = "active") =
            ShieldRulesStore.applyFetched(null, stage, json, sig, publicB64)

        assertEquals(ShieldRulesStore.ApplyResult.IGNORED_UNSIGNED, apply(newer, null))
        // The text changes after signing, so the signature over the original no longer matches.
        val tampered = newer.replace("+4479", "+3197")
        assertEquals(ShieldRulesStore.ApplyResult.IGNORED_BAD_SIGNATURE, apply(tampered, sign(newer)))
        // A signed active set that is offered for the shadow stage is refused.
        assertEquals(ShieldRulesStore.ApplyResult.IGNORED_WRONG_STAGE, apply(newer, sign(newer), stage = "shadow"))
        assertEquals(builtIn, ShieldRulesStore.current())

        val older = rulesJson(builtIn.version)
        // The same version as the built-in set is refused as older, so the version must be
        // strictly higher.
        assertEquals(ShieldRulesStore.ApplyResult.IGNORED_OLDER, apply(older, sign(older)))
        assertEquals(ShieldRulesStore.ApplyResult.APPLIED, apply(newer, sign(newer)))
        assertEquals(listOf("+4479"), ShieldRulesStore.current().scamNumberPrefixes)
    }
}
