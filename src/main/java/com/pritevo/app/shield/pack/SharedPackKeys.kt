/*
 * Holds the fixed identity of the shared-pack signing keys and turns a key list into a
 * SharedPackKeyring, pairing a KeyringSignatureCheck over the keys with a fingerprint of the same
 * list. The default keyring comes from sharedPackKeys() through build, once per process. build
 * swallows any Throwable, logs a warning and yields null, and because lazy caches that null, the
 * shared pack stays off until the process restarts. The fingerprint is 64 lowercase hex
 * characters, the form SharedPackState expects when it re-reads stored results.
 */
package com.pritevo.app.shield.pack

import android.util.Log
import com.pritevo.app.shield.pack.shared.KeyringSignatureCheck
import com.pritevo.app.shield.pack.shared.TrustedKey
import java.security.MessageDigest
import kotlin.io.encoding.Base64

/**
 * The shared-pack trust keys and their fingerprint. The keyring is built
 * lazily on first use, and a decode failure never crashes the caller: the
 * builder returns null and the shared pack simply stays off.
 */
object SharedPackKeys {
    /** `ECDSA-P256-SHA256` wire alg of the shared-pack keys. */
    const val ALG = "ECDSA-P256-SHA256"

    /** Id of the baked shared-pack key. */
    const val KEY_ID = "narea-p256-1"

    /**
     * The rotation successor key, trusted after the baked key: its id and
     * its base64 X.509 SPKI DER public key.
     */
    internal const val SUCCESSOR_KEY_ID = "narea-p256-2"
    val SUCCESSOR_PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmK2+BxILdzvRGBr4A7+DOmA9s0RQOUFC" +
            "SWHygdgkbX0Z9OokHhIysHX58KZ/wcMI7LHIfD7nv1q8C2ofkzXpLQ=="

    /** Process-wide keyring, built once on first access. */
    val default: SharedPackKeyring? by lazy { build() }

    /**
     * Assemble a keyring from an explicit key provider. Any decode or
     * assembly failure degrades to null (shared pack off).
     */
    fun build(keys: () -> List<TrustedKey> = { sharedPackKeys() }): SharedPackKeyring? =
        try {
            val k = keys()
            SharedPackKeyring(KeyringSignatureCheck(k), fingerprint(k))
        } catch (_: Throwable) {
            Log.w("NareaShieldPack", "shared pack keyring unavailable: shared pack stays off")
            null
        }

    /**
     * A stable fingerprint of the trust set: the SHA-256 hex of the sorted
     * `id:alg:spki` entries, so it depends on the set only, not on its
     * order.
     */
    fun fingerprint(keys: List<TrustedKey>): String {
        // Each entry is id:alg:base64(spki), and sorting before joining with newlines makes the
        // lists [a, b] and [b, a] hash to the same fingerprint.
        val material = keys
            .map { k -> "${k.keyId}:${k.alg}:${Base64.Default.encode(k.spkiDer)}" }
            .sorted()
            .joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest always yields
        // 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
