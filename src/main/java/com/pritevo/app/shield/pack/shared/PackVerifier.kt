package com.pritevo.app.shield.pack.shared

import java.security.MessageDigest
import java.util.Locale

/**
 * Stages 1-3 of the signed-pack trust chain. Stage 1 verifies the raw manifest bytes
 * under the trusted key; stage 2 hashes the pack files against the manifest digests;
 * stage 3 self-tests the rule set. An exception or stack overflow during verification
 * reduces to a malformed [PackResult]. The clock and the signature primitive are injected.
 */
object PackVerifier {
    /** Largest accepted version increase over the pack floor. */
    const val MAX_VERSION_JUMP = 10_000

    private const val DAY_MS = 86_400_000L

    private const val RULES = "shield-rules.json"

    private const val VECTORS = "selftest-vectors.jsonl"

    private val PRODUCTS = setOf("", "narea", "nuvani")

    /** Entry point for a fetched pack: in-memory files, runs stage 3. An unknown [product]
     *  or a negative [floorVersion] is a deny, not a crash. */
    fun verify(
        manifestBytes: ByteArray,
        signatureBase64: String,
        files: Map<String, ByteArray>,
        product: String,
        floorVersion: Int,
        appVersion: String,
        nowMs: Long,
        signatures: SignatureCheck,
        perVectorBudgetMs: Long = 200,
        retries: Int = 2,
        nanoTime: () -> Long = System::nanoTime,
    ): PackResult = guarded {
        if (floorVersion < 0) return reject("malformed")
        run(
            manifestBytes.copyOf(), decodeSignature(signatureBase64), copyFiles(files),
            product, floorVersion, appVersion, nowMs, signatures,
            perVectorBudgetMs, retries, nanoTime, storedVersion = null,
        )
    }

    /** Re-verification of a stored pack: skips the clock and the floor, pins exact
     *  version equality against the stored pack, still runs stage 3. */
    fun reverifyStored(
        stored: PackStore.Stored,
        product: String,
        appVersion: String,
        signatures: SignatureCheck,
        perVectorBudgetMs: Long = 200,
        retries: Int = 2,
        nanoTime: () -> Long = System::nanoTime,
    ): PackResult = guarded {
        run(
            stored.manifestBytes.copyOf(), stored.signature.copyOf(), copyFiles(stored.files),
            product, floorVersion = null, appVersion, nowMs = null, signatures,
            perVectorBudgetMs, retries, nanoTime, storedVersion = stored.version,
        )
    }

    /** Any exception or stack overflow escaping stages 1-3 on hostile input is a deny,
     *  never a crash. */
    private inline fun guarded(block: () -> PackResult): PackResult =
        try {
            block()
        } catch (_: Exception) {
            reject("malformed")
        } catch (_: StackOverflowError) {
            reject("malformed")
        }

    private fun reject(reason: String): PackResult.Reject = PackResult.Reject(reason)

    /** Copies the caller's arrays, so mutating them between stages cannot change what
     *  was verified. */
    private fun copyFiles(files: Map<String, ByteArray>): Map<String, ByteArray> =
        files.mapValues { it.value.copyOf() }

    private fun run(
        manifestBytes: ByteArray,
        signature: ByteArray?,
        files: Map<String, ByteArray>,
        product: String,
        floorVersion: Int?,
        appVersion: String,
        nowMs: Long?,
        signatures: SignatureCheck,
        perVectorBudgetMs: Long,
        retries: Int,
        nanoTime: () -> Long,
        storedVersion: Int?,
    ): PackResult {
        val manifest = when (val stage = checkManifest(
            manifestBytes, signature, product, floorVersion, appVersion, nowMs, signatures, storedVersion,
        )) {
            is Check.Fail -> return reject(stage.reason)
            is Check.Pass -> stage.manifest
        }
        checkFiles(manifest, files)?.let { return reject(it) }

        val selfTestPassed = PackSelfTest.run(
            files.getValue(RULES), files.getValue(VECTORS),
            perVectorBudgetMs, retries, nanoTime,
        )
        if (!selfTestPassed) return reject("selftest")
        if (signature == null) return reject("signature")

        return PackResult.Verified(
            VerifiedPack(manifest, manifestBytes, signature, files, fromDownload = storedVersion == null),
        )
    }

    // === Stage 1: signed manifest ===

    /** Standard padded base64 decoded exact: any length not a multiple of four, stray or
     *  interior padding, a padded block not in the last position, or set non-canonical
     *  trailing bits yields null. */
    internal fun decodeSignature(text: String): ByteArray? {
        val n = text.length
        if (n % 4 != 0) return null
        val pad = when {
            n == 0 || text[n - 1] != '=' -> 0
            text[n - 2] == '=' -> 2
            else -> 1
        }
        val out = ByteArray(n / 4 * 3 - pad)
        var o = 0
        var i = 0
        while (i < n) {
            val last = i + 4 == n
            var acc = 0
            for (j in 0 until 4) {
                val c = text[i + j]
                val v = when {
                    last && j >= 4 - pad -> if (c == '=') 0 else return null
                    else -> B64.indexOf(c).takeIf { it >= 0 } ?: return null
                }
                acc = (acc shl 6) or v
            }
            val take = if (last) 3 - pad else 3
            // Padding leaves the low bits of the last real symbol unused; they must be zero,
            // so every byte string has exactly one accepted encoding.
            if (last && pad == 2 && acc and 0xFFFF != 0) return null
            if (last && pad == 1 && acc and 0xFF != 0) return null
            repeat(take) { out[o++] = (acc shr (16 - 8 * it)).toByte() }
            i += 4
        }
        return out
    }

    private const val B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /** Product, format, signature, key, versions, clock and file set of the manifest.
     *  A null [signature] fails as signature. */
    internal fun checkManifest(
        manifestBytes: ByteArray,
        signature: ByteArray?,
        product: String,
        floorVersion: Int?,
        appVersion: String,
        nowMs: Long?,
        signatures: SignatureCheck,
        storedVersion: Int? = null,
    ): Check {
        // An unknown product token is rejected before the manifest is parsed.
        if (product !in PRODUCTS) return Check.Fail("malformed")
        val manifest = PackManifestCodec.parse(manifestBytes) ?: return Check.Fail("malformed")
        if (manifest.format != "shield-pack/1") return Check.Fail("format")
        if (manifest.product != product) return Check.Fail("product")
        // A signature primitive that throws is a verification failure, never a crash.
        val verified = try {
            signatures.verify(manifest.alg, manifest.keyId, manifestBytes.copyOf(), signature?.copyOf() ?: ByteArray(0))
        } catch (e: Exception) {
            false
        }
        if (verified == null) return Check.Fail("key")
        if (signature == null || !verified) return Check.Fail("signature")
        if (floorVersion != null && (manifest.version <= floorVersion || manifest.version > floorVersion.toLong() + MAX_VERSION_JUMP)) {
            return Check.Fail("version")
        }
        // On re-verification the manifest must carry exactly the stored version.
        if (storedVersion != null && manifest.version != storedVersion) return Check.Fail("version")
        if (nowMs != null && manifest.createdMs - DAY_MS > nowMs) return Check.Fail("clock")
        if (nowMs != null && manifest.expiresMs <= nowMs) return Check.Fail("expired")
        if (!atLeast(appVersion, manifest.minAppVersion)) return Check.Fail("min_app")
        if (manifest.files.keys.toList() != PackManifestCodec.FILE_NAMES) return Check.Fail("files")
        return Check.Pass(manifest)
    }

    /** Null when the file matches its manifest entry, otherwise the failure reason. */
    internal fun checkFile(manifest: PackManifest, name: String, bytes: ByteArray): String? {
        if (name !in PackManifestCodec.FILE_NAMES) return "files"
        val digest = manifest.files[name] ?: return "files"
        if (bytes.size > 5 * 1024 * 1024 || bytes.size.toLong() != digest.bytes) return "size"
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "".format(Locale.ROOT, it) }
        return if (hex != digest.sha256) "hash" else null
    }

    /** Checks every pack file; a missing or extra name fails as files, never a crash. */
    internal fun checkFiles(manifest: PackManifest, files: Map<String, ByteArray>): String? {
        if (files.keys != PackManifestCodec.FILE_NAMES.toSet()) return "files"
        for (name in PackManifestCodec.FILE_NAMES) checkFile(manifest, name, files.getValue(name))?.let { return it }
        return null
    }

    /** False when either version is malformed. */
    fun atLeast(have: String, need: String): Boolean {
        if (!PackManifestCodec.isSemver(have) || !PackManifestCodec.isSemver(need)) return false
        val h = have.split(*charArrayOf()).map { it.toInt() }
        val w = need.split(*charArrayOf()).map { it.toInt() }
        for (i in 0..2) if (h[i] != w[i]) return h[i] > w[i]
        return true
    }

    sealed class Check {
        class Pass(val manifest: PackManifest) : Check()
        class Fail(val reason: String) : Check()
    }
}
