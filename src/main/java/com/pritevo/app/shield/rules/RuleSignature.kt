package com.pritevo.app.shield.rules

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies the detection-rules update feed. A rules file is accepted only
 * when its ECDSA P-256 signature matches the pinned public key below.
 */
object RuleSignature {

    // Public half of the rules signing key (ECDSA P-256, X.509
    // SubjectPublicKeyInfo).
    const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE" +
        "QJQlZSiiHhhh7m4J9KLfQOCvQd8jUDaoj1FC" +
        "Yd2atiMC+dwlXNuOIYOBORW+uQQ44xMZm8Ch" +
        "7J6N3dQE08mfFw=="

    /** true when rulesJson was signed by the holder of the matching private key. */
    fun verify(
        rulesJson: String,
        signatureB64: String,
        publicKeyB64: String = PUBLIC_KEY_B64,
    ): Boolean = runCatching {
        // Any failure, from malformed key or signature text to an unavailable algorithm, yields
        // false instead of an exception.
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64Codec.decode(publicKeyB64)))
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(key)
        // The signature covers these exact UTF-8 bytes, so reformatting or re-serializing the JSON
        // breaks verification.
        sig.update(rulesJson.toByteArray(Charsets.UTF_8))
        sig.verify(Base64Codec.decode(signatureB64))
    }.getOrDefault(false)
}
