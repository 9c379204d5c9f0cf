package com.pritevo.app.shield.pack.shared

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * The Android [SignatureCheck]: verifies signatures against a keyring of
 * [TrustedKey]s through [java.security]. The caller may inject a [Provider];
 * without one the platform default is used.
 *
 * Every key is validated when the check is built: its keyId and alg, that it
 * is not a pack-conformance test key (unless `allowTestKeys`), that its SPKI
 * parses, and for ECDSA that the point and the decoded domain parameters are
 * P-256. A key the device cannot verify with fails loud with
 * [UnsupportedOperationException] at construction.
 *
 * `verify` yields `null` for a key id this keyring does not carry or for an
 * alg other than the key's, and `false` for a malformed or non-verifying
 * signature. ECDSA signatures must be strict DER.
 */
class KeyringSignatureCheck(
  keys: List<TrustedKey>,
  private val provider: Provider? = null,
  allowTestKeys: Boolean = false,
) : SignatureCheck {

  private class Entry(val alg: String, val key: PublicKey)

  /**
   * Any failed require throws IllegalArgumentException, so either every key is valid or no check
   * is built.
   */
  private val entries: Map<String, Entry> = LinkedHashMap<String, Entry>().also { m ->
    for (k in keys) {
      require(KEY_ID.matches(k.keyId)) { "keyId '${k.keyId}' does not match ${KEY_ID.pattern}" }
      require(k.alg in PackManifestCodec.ALGS) {
        "key ${k.keyId}: alg '${k.alg}' is not one of ${PackManifestCodec.ALGS}"
      }
      require(k.keyId !in m) { "keyId ${k.keyId} appears twice" }
      // The hash covers the DER bytes as given and runs before parse, so a listed key is refused
      // even when it would parse.
      require(allowTestKeys || sha256Hex(k.der) !in TEST_KEY_SHA256) {
        "key ${k.keyId} is a pack-conformance TEST key"
      }

      val key = parse(k)
      // A key this platform cannot verify is an unsupported platform, not a
      // forgery: fail loud here, at construction, before any verify() runs.
      try {
        signature(signatureName(k.alg)).initVerify(key)
      } catch (e: GeneralSecurityException) {
        throw UnsupportedOperationException(
          "key ${k.keyId}: ${signatureName(k.alg)} cannot be initialised with this key on this device",
          e,
        )
      }
      m[k.keyId] = Entry(k.alg, key)
    }
  }

  override fun verify(alg: String, keyId: String?, message: ByteArray, signature: ByteArray): Boolean? {
    val e = entries[keyId] ?: return null
    // An alg other than the key's is not applicable, so this returns null rather than false.
    if (e.alg != alg) return null

    // Length is a parsing-layer failure, not the crypto verdict.
    if (alg == ED25519 && signature.size != 64) return false
    // ECDSA: reject DER variants the lax decoder would otherwise accept.
    if (alg == ECDSA && !strictDer(signature)) return false

    return try {
      // signature() throws UnsupportedOperationException, which the catch below does not take, so
      // a missing algorithm surfaces instead of reading as false. A fresh Signature per call keeps
      // calls from sharing state.
      val s = signature(signatureName(alg))
      s.initVerify(e.key)
      s.update(message)
      s.verify(signature)
    } catch (e: GeneralSecurityException) {
      false // any cryptographic failure is a signature that does not verify
    }
  }

  // ─── key parsing + P-256 validation ──────────────────────────────────────

  private fun parse(k: TrustedKey): PublicKey {
    val der = k.der
    val key = if (k.alg == ED25519) {
      // The 12-byte prefix plus a 32-byte key makes exactly 44 bytes.
      require(der.size == ED25519_SPKI.size + 32 && der.startsWith(ED25519_SPKI)) {
        "key ${k.keyId} is not an Ed25519 SPKI"
      }
      generate(keyFactory("Ed25519"), der, k.keyId)
    } else {
      // alg == ECDSA: the SPKI must be an uncompressed P-256 point, exactly.
      require(der.size == P256_SPKI.size + 64 && der.startsWith(P256_SPKI)) {
        "key ${k.keyId} is not an uncompressed P-256 SPKI"
      }
      // x and y are each 32 bytes after the 27-byte prefix (91 bytes in all), read as unsigned
      // big-endian.
      val x = BigInteger(1, der.copyOfRange(P256_SPKI.size, P256_SPKI.size + 32))
      val y = BigInteger(1, der.copyOfRange(P256_SPKI.size + 32, der.size))
      // Check the point is on the curve before handing it to the decoder.
      require(x < P && y < P && (y * y).mod(P) == (x.pow(3) + A * x + B).mod(P)) {
        "key ${k.keyId} is not on P-256"
      }
      val ec = generate(keyFactory("EC"), der, k.keyId) as? ECPublicKey
        ?: throw IllegalArgumentException("key ${k.keyId} is not an EC key")

      // The decoded key's own parameters must also match, so verify() cannot run on a different
      // curve.
      val p = ec.params
      val onP256 = (p.curve.field as? ECFieldFp)?.p == P &&
        p.curve.a == A && p.curve.b == B &&
        p.generator.affineX == GX && p.generator.affineY == GY &&
        p.order == N && p.cofactor == 1
      require(onP256) { "key ${k.keyId} is not on P-256" }
      ec
    }
    return key
  }

  private fun generate(kf: KeyFactory, der: ByteArray, keyId: String): PublicKey =
    try {
      kf.generatePublic(X509EncodedKeySpec(der))
    } catch (e: GeneralSecurityException) {
      throw IllegalArgumentException("key $keyId does not parse", e)
    }

  /** A missing algorithm is an unsupported platform, not a forged signature. */
  private fun keyFactory(name: String): KeyFactory = try {
    // With a provider, only that provider is asked, with no fallback to the platform default.
    if (provider != null) KeyFactory.getInstance(name, provider) else KeyFactory.getInstance(name)
  } catch (e: NoSuchAlgorithmException) {
    throw UnsupportedOperationException(
      "$name is not available on this device (inject a java.security.Provider, or use $ECDSA)",
      e,
    )
  }

  private fun signature(name: String): Signature = try {
    if (provider != null) Signature.getInstance(name, provider) else Signature.getInstance(name)
  } catch (e: NoSuchAlgorithmException) {
    throw UnsupportedOperationException(
      "$name is not available on this device (inject a java.security.Provider, or use $ECDSA)",
      e,
    )
  }

  /** Normalise a provider's missing-algorithm failure to the single named error. */
  private inline fun <T> available(name: String, get: () -> T): T = try {
    get()
  } catch (e: NoSuchAlgorithmException) {
    throw UnsupportedOperationException(
      "$name is not available on this device (inject a java.security.Provider, or use $ECDSA)",
      e,
    )
  }

  /**
   * Every alg other than Ed25519 maps here; the constructor admits only PackManifestCodec.ALGS.
   */
  private fun signatureName(alg: String) = if (alg == ED25519) ED25519 else "SHA256withECDSA"

  companion object {
    private const val ED25519 = "Ed25519"
    private const val ECDSA = "ECDSA-P256-SHA256"

    // The allowed keyId shape.
    private val KEY_ID = Regex("[a-z0-9-]{3,32}")

    /**
     * Lowercase SHA-256 hex of the DER of the pack-conformance test keys. A
     * listed key is refused at construction unless `allowTestKeys` is set.
     */
    val TEST_KEY_SHA256: Set<String> = setOf(
      "8295c8989c3c152f6774aef86e5888a773080c857faf476b1e8a1a3c52e03ca3",
      "00d97c9e46c2cd63f7883f37187605e0711eb8dc70c3d0b08da488fc7a15b1ea",
      "1cb55981163fbfc09a01635725397ec73f5a37dcf5b2f5a5b9c8cf1b271c8b9b",
      "9425de6b63d276d212750f7f93e1e25cf19a97c40a3c820f580a786f3b6594e4",
    )

    // OID 1.3.101.112
    private val ED25519_SPKI = "302a300506032b6570032100".hex()

    // id-ecPublicKey + secp256r1 + the 65-byte uncompressed point prefix
    private val P256_SPKI = "3059301306072a8648ce3d020106082a8648ce3d03010703420004".hex()

    // P-256 domain parameters
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val A = BigInteger("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val GX = BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16)
    private val GY = BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16)
    private val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /**
     * Each pair of hex digits gives one byte; an odd trailing character is dropped.
     */
    private fun String.hex(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * A shorter array never matches.
     */
    private fun ByteArray.startsWith(p: ByteArray) = size >= p.size && p.indices.all { this[it] == p[it] }

    private fun sha256Hex(b: ByteArray) =
      MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(Locale.ROOT, it) }

    // ─── strict DER ──────────────────────────────────────────────────────

    /** Require exactly `SEQUENCE { INTEGER r, INTEGER s }` filling [s], canonically. */
    internal fun strictDer(s: ByteArray): Boolean {
      var i = 0

      // Short form, or the one-octet long form for lengths of 128 and above.
      fun len(): Int? {
        if (i >= s.size) return null
        val b = s[i++].toInt() and 0xff
        // 0x81 0x7f is refused because 127 fits the short form; 0x82 and longer forms are refused.
        return if (b < 0x80) b
        else if (b == 0x81 && i < s.size) (s[i++].toInt() and 0xff).let { if (it >= 0x80) it else null }
        else null
      }

      // One INTEGER: non-empty, non-negative and minimally encoded.
      fun integer(): Boolean {
        if (i >= s.size || s[i++] != 0x02.toByte()) return false
        val l = len() ?: return false
        // An empty INTEGER or one running past the end fails. With l >= 1 and i + l <= size,
        // reading s[i] below is in range.
        if (l == 0 || i + l > s.size) return false
        val first = s[i].toInt() and 0xff
        if (first and 0x80 != 0) return false                                    // negative
        // 00 7f is refused; 00 80 is kept because 80 alone would read as negative.
        if (l > 1 && first == 0x00 && s[i + 1].toInt() and 0x80 == 0) return false // needless leading zero
        i += l
        return true
      }

      if (s.isEmpty() || s[i++] != 0x30.toByte()) return false
      val total = len() ?: return false
      // The SEQUENCE must end exactly at the last byte, so trailing bytes or truncation fail.
      if (i + total != s.size) return false
      // The two INTEGERs must fill the SEQUENCE with nothing left over.
      return integer() && integer() && i == s.size
    }
  }
}
