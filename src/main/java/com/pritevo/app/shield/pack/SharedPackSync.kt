package com.pritevo.app.shield.pack

import android.util.Log
import com.pritevo.app.net.ShieldPackHttpException
import com.pritevo.app.shield.pack.shared.PackManifestCodec
import com.pritevo.app.shield.pack.shared.PackResult
import com.pritevo.app.shield.pack.shared.PackStore
import com.pritevo.app.shield.pack.shared.PackVerifier
import com.pritevo.app.shield.pack.shared.VerifiedPack
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fetches the shared shield pack, verifies its signature and files, runs the
 * app's own self-test on it and installs it into the local pack store.
 * [load] returns the installed pack after re-verifying it.
 */
class SharedPackSync(
    private val root: File,
    private val keyring: () -> SharedPackKeyring?,
    private val appVersion: String,
    private val appVersionCode: Int,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val selfTest: (String, String, String, List<String>, Long) -> String? =
        { rules, policy, vectors, denyPrefixes, budgetMs ->
            defaultSelfTest(rules, policy, vectors, denyPrefixes, budgetMs) },
    private val stamps: SelfTestStamps? = null,
    private val storeFactory: (File) -> PackStoreOps = { RealPackStoreOps(it) },
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val log: (String) -> Unit = { Log.i("NareaShieldPack", it) },
) {
    private val round = Mutex()

    /**
     * Check upstream for a newer pack and install it when found. Returns a
     * short outcome for logging. [onInstalled] receives the files of a newly
     * installed pack.
     */
    suspend fun refresh(
        api: SharedPackApi,
        onInstalled: (ShieldPackFiles) -> Unit = {},
    ): String {
        // A concurrent refresh on this instance returns "busy" at once instead of waiting, so at
        // most one round runs per instance.
        if (!round.tryLock()) return done("busy")
        return try {
            done(refreshRound(api, onInstalled))
        } catch (t: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; every other failure becomes
            // "error_" plus at most 40 characters of the class name.
            throw t
        } catch (t: Throwable) {
            done("error_${t.javaClass.simpleName.take(40)}")
        } finally {
            round.unlock()
        }
    }

    private fun done(outcome: String): String {
        safeLog("shared pack round: $outcome")
        return outcome
    }

    private suspend fun refreshRound(
        api: SharedPackApi,
        onInstalled: (ShieldPackFiles) -> Unit,
    ): String {
        val kr = keyring() ?: return "no_keyring"
        val manifest = try {
            api.manifest() ?: return "no_manifest"
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            return netOutcome(t)
        }
        // A manifest over 65,536 bytes is refused before it is hashed or parsed.
        if (manifest.size > 65_536) return "too_large"

        val digest = sha256Hex(manifest)
        val now = nowMs()
        val state = SharedPackState(root, appVersion, kr.fingerprint)
        val version = when (val g = gate(manifest, digest, now, state)) {
            is Gate.Go -> g.version
            is Gate.Stop -> return g.outcome
        }

        val signature = try {
            api.signature() ?: return "no_signature"
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            return netOutcome(t)
        }
        // Every canonical pack file is downloaded for the chosen version
        val files = PackManifestCodec.FILE_NAMES.associateWith { name ->
            try {
                api.file(version, name)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                // The return leaves refreshRound from inside the inline associateWith, so one
                // failed file aborts the whole round and nothing is verified.
                return netOutcome(t)
            }
        }

        val r = verifyAndInstall(
            manifest, signature, files, digest, kr, state)
        if (r.files != null) {
            try {
                // A failing callback is only logged; the round still reports "installed".
                onInstalled(r.files)
            } catch (t: Throwable) {
                safeLog("shared pack activation failed ${t::class.java.simpleName}")
            }
        }
        return r.outcome
    }

    private fun gate(
        manifest: ByteArray,
        digest: String,
        now: Long,
        state: SharedPackState,
    ): Gate = synchronized(LOCK) {
            val nowSec = now / 1000
            val ops = storeFactory(root)
            // A store error still records an attempt at nowSec before stopping.
            val current = try { ops.current() } catch (t: Throwable) {
                state.markAttempt(nowSec)
                return@synchronized Gate.Stop("store")
            }
            // The installed manifest is checked before any refusal below, so
            // an unchanged pack never reaches the recorded-result or clock checks
            if (current != null && java.util.Arrays.equals(current.manifestBytes, manifest)) {
                return@synchronized Gate.Stop("same")
            }
            // A result recorded earlier for this same digest, if still usable, stops the round as
            // "known_<reason>" before anything is downloaded.
            val early = state.readResult(nowSec)
            if (early != null && state.usable(early, digest, nowSec)) {
                return@synchronized Gate.Stop("known_${early.reason}")
            }
            val version = versionOf(manifest)
                ?: return@synchronized Gate.Stop("no_version")
            // Expired or clock-skewed manifests stop here with "expired" or "clock", before the
            // signature or files are fetched.
            early(manifest, now)?.let { return@synchronized Gate.Stop(it) }
            val floor = try { ops.floor() } catch (t: Throwable) {
                state.markAttempt(nowSec)
                return@synchronized Gate.Stop("store")
            }
            // A version equal to the floor is refused too, and the refusal is recorded against
            // this digest.
            if (version <= floor) {
                state.writeResult(digest, "version", nowSec)
                return@synchronized Gate.Stop("reject_version")
            }
            if (state.withinGate(nowSec)) {
                return@synchronized Gate.Stop("gate")
            }
            // The attempt is written only once every check has passed; if that write fails the
            // round stops as "state".
            if (!state.writeAttempt(nowSec)) {
                return@synchronized Gate.Stop("state")
            }
            Gate.Go(version)
        }

    /**
     * Verifies the downloaded pack against the store floor, runs the own
     * self-test outside the lock and installs the pack when it passes and is
     * still newer than the floor.
     */
    private fun verifyAndInstall(
        manifest: ByteArray,
        signature: String,
        files: Map<String, ByteArray>,
        digest: String,
        kr: SharedPackKeyring,
        state: SharedPackState,
    ): Installed {
        val (pack, files, now) = synchronized(LOCK) {
            val ops = storeFactory(root)
            val floor = try { ops.floor() } catch (t: Throwable) {
                return Installed("store")
            }
            val now = nowMs()
            // A selftest rejection gets one retry with the relaxed budget
            var r = try {
                // The first pass uses a 200 ms self-test budget; only a "selftest" rejection is
                // repeated with RELAXED_BUDGET_MS (1000 ms).
                verify(manifest, signature, files, floor, now, kr, 200L)
            } catch (t: Throwable) {
                // A thrown verifier error is recorded as "error" against this digest.
                state.writeResult(digest, "error", now / 1000)
                return Installed("error")
            }
            if (r is PackResult.Reject && r.reason == "selftest") {
                r = try {
                    verify(manifest, signature, files, floor, now, kr, RELAXED_BUDGET_MS)
                } catch (t: Throwable) {
                    state.writeResult(digest, "error", now / 1000)
                    return Installed("error")
                }
            }
            val pack = when (r) {
                is PackResult.Reject -> return Installed(
                    "reject_${r.reason}".also {
                        // Only remembered reasons are recorded against this digest
                        if (r.reason in SharedPackState.REMEMBERED) state.writeResult(digest, r.reason, now / 1000)
                    })
                is PackResult.Verified -> r.pack
            }
            val files = filesFor(pack)
            Triple(pack, files, now)
        }
        val version = pack.manifest.version
        // The own self-test runs outside the lock
        val failure = if (files == null) "decode" else ownSelfTest(files)
        return synchronized(LOCK) {
            val ops = storeFactory(root)
            when {
                // The outcome is "selftest_own" whether or not the bad mark could be written.
                failure != null && isDeterministicOwnFailure(failure) -> {
                    try { ops.markBad(version) } catch (t: Throwable) {
                        // Without the bad mark, the digest is recorded as transient instead
                        safeLog("shared pack markBad failed ${t::class.java.simpleName}")
                        state.writeResult(
                            digest, "selftest_own_transient",
                            nowMs() / 1000)
                    }
                    safeLog("shared pack v$version refused by the own selftest: $failure")
                    Installed("selftest_own")
                }
                failure != null -> {
                    // A self-test that threw ("error_" prefix) is recorded as "error"; any other
                    // non-deterministic failure is recorded as transient.
                    state.writeResult(digest, if (failure.startsWith("error_")) "error" else "selftest_own_transient", nowMs() / 1000)
                    safeLog("shared pack v$version own selftest inconclusive: $failure")
                    Installed("selftest_own_transient")
                }
                // The lock was released during the self-test; another worker
                // may have installed a version at or above this one meanwhile
                else -> {
                    val floor = try { ops.floor() } catch (t: Throwable) {
                        return Installed("store")
                    }
                    if (version <= floor) {
                        Installed("superseded")
                    } else when (try { ops.install(pack) } catch (t: Throwable) {
                        return Installed("store")
                    }) {
                        // A version the store has marked bad gets no stamp and no "ok" result.
                        PackStore.InstallResult.RefusedBad -> {
                            Installed("bad")
                        }
                        else -> {
                            // Prune failure must not hide an installed upgrade
                            try { ops.prune(KEEP) } catch (_: Throwable) {}
                            // Marks this version as self-tested for this build
                            putStamp(version)
                            // The "ok" result carries the time taken before verification, not the
                            // time of install.
                            state.writeResult(digest, "ok", now / 1000)
                            state.clearAttempt()
                            safeLog("shared pack v$version installed")
                            Installed("installed", files)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records that [version] passed the own self-test on this build. A failed
     * write is ignored.
     */
    private fun putStamp(version: Int) {
        val st = stamps ?: return
        try {
            // A newer stamp for this build is not overwritten
            val current = st.get()
            // Stamps read "code:version:ok"; a stamp for this build with a higher version is kept,
            // and an unreadable version counts as 0.
            val parts = current?.split(':')
            if (parts?.size == 3 && parts[0] == appVersionCode.toString() &&
                (parts[1].toIntOrNull() ?: 0) > version
            ) return
            st.put(stamp(version))
        } catch (_: Throwable) {}
    }

    private fun verify(
        manifest: ByteArray,
        signature: String,
        files: Map<String, ByteArray>,
        floor: Int,
        now: Long,
        kr: SharedPackKeyring,
        budgetMs: Long,
    ): PackResult = PackVerifier.verify(
        manifestBytes = manifest,
        signatureBase64 = signature,
        files = files,
        product = PRODUCT,
        floorVersion = floor,
        appVersion = appVersion,
        nowMs = now,
        signatures = kr.check,
        perVectorBudgetMs = budgetMs,
        nanoTime = nanoTime,
    )

    /**
     * The currently installed, self-tested pack, or null if none. The stored
     * pack is re-verified first; a pack proven corrupt is marked bad and the
     * next stored one is tried.
     */
    fun load(): ShieldPackFiles? = try {
        loadPasses()
    } catch (t: Throwable) {
        safeLog("shared pack load failed ${t::class.java.simpleName}")
        null
    }

    private fun loadPasses(): ShieldPackFiles? {
        val kr = keyring() ?: return null
        // Each pass rereads the current pack, so after a bad mark the next pass sees the next
        // stored one; after 3 passes null is returned.
        for (pass in 0 until MAX_LOAD_PASSES) {
            val files = synchronized(LOCK) {
                val ops = storeFactory(root)
                val pack = ops.current() ?: return null
                val v = PackVerifier.reverifyStored(
                    pack, PRODUCT, appVersion, kr.check, 200L,
                    nanoTime = nanoTime)
                val verified = if (v is PackResult.Reject && v.reason == "selftest") {
                    PackVerifier.reverifyStored(
                        pack, PRODUCT, appVersion, kr.check,
                        RELAXED_BUDGET_MS, nanoTime = nanoTime)
                } else v
                when (verified) {
                    is PackResult.Reject -> {
                        safeLog("shared pack v${pack.version} not usable: ${verified.reason}")
                        // Rejections that do not prove corruption, such as an expired pack, return
                        // null and leave the store unchanged.
                        if (verified.reason !in PROVES_CORRUPT) return null
                        ops.markBad(pack.version)
                        null
                    }
                    is PackResult.Verified -> {
                        val decoded = filesFor(verified.pack)
                        if (decoded == null) {
                            safeLog("shared pack v${pack.version} refused by the own selftest: decode")
                            ops.markBad(pack.version)
                        }
                        decoded
                    }
                }
            } ?: continue
            val version = files.manifest.version
            // The self-test is skipped only when the stamp matches this build and version exactly;
            // with build code 412 and version 37 the stamp must be "412:37:ok".
            val stampMismatch = stamps?.get() != stamp(version)
            // The self-test runs outside the lock, which is retaken before
            // any stamp or quarantine decision
            val failure = if (stampMismatch) ownSelfTest(files) else null
            val nested: ShieldPackFiles? = when {
                failure == null -> {
                    // A stamp is written only when the self-test actually ran and passed.
                    if (stampMismatch) synchronized(LOCK) { putStamp(version) }
                    files
                }
                // An inconclusive failure returns null without a bad mark, so the next load tests
                // this pack again.
                !isDeterministicOwnFailure(failure) -> {
                    safeLog("shared pack v$version own selftest inconclusive: $failure")
                    null
                }
                else -> {
                    safeLog("shared pack v$version refused by the own selftest: $failure")
                    // A deterministic failure marks the version bad and moves to the next pass.
                    synchronized(LOCK) { storeFactory(root).markBad(version) }
                    continue
                }
            }
            return nested
        }
        return null
    }

    private fun stamp(version: Int): String =
        "$appVersionCode:$version:ok"

    private fun ownSelfTest(files: ShieldPackFiles): String? {
        // A failure that is not deterministic, such as a timeout, gets one
        // retry with the relaxed budget
        val first = try {
            // A thrown self-test becomes "error_...", which is not deterministic and so gets the
            // relaxed retry.
            selfTest(
                files.rulesJson, files.policyJson, files.vectorsJsonl,
                files.denyPrefixes, ShieldLimits.DEFAULT.maxMillis,
            )
        } catch (t: Throwable) {
            "error_${t.javaClass.simpleName.take(40)}"
        }
        // A pass or a deterministic failure is returned as is; only other failures are retried,
        // and only once.
        if (first == null ||
            isDeterministicOwnFailure(first)
        ) return first
        return try {
            selfTest(
                files.rulesJson, files.policyJson, files.vectorsJsonl,
                files.denyPrefixes, RELAXED_BUDGET_MS,
            )
        } catch (t: Throwable) {
            "error_${t.javaClass.simpleName.take(40)}"
        }
    }

    private fun filesFor(pack: VerifiedPack): ShieldPackFiles? {
        val m = pack.manifest
        val f = pack.files
        // A missing or non-UTF-8 file makes the whole pack undecodable and returns null.
        val rules = utf8(f["shield-rules.json"]) ?: return null
        val policy = utf8(f["scamshield-policy.json"]) ?: return null
        val vectors = utf8(f["selftest-vectors.jsonl"]) ?: return null
        return ShieldPackFiles(
            ShieldPackManifest(
                version = m.version,
                packVersion = m.packVersion,
                files = m.files.mapValues { (_, entry) ->
                    ShieldPackManifest.FileEntry(entry.sha256, entry.bytes)
                },
                stage = m.stage,
                expiresMs = m.expiresMs,
                policyVersion = m.policyVersion,
            ),
            rules,
            policy,
            vectors,
            NareaShieldProfile.effectiveDenyPrefixes(m.denyPrefixes),
        )
    }

    private fun utf8(b: ByteArray?): String? = try {
        b?.let {
            // REPORT makes malformed bytes throw rather than be replaced, and the catch turns that
            // into null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(it))
                .toString()
        }
    } catch (_: Throwable) {
        null
    }

    private fun safeLog(msg: String) {
        // A failing logger is ignored so logging never changes an outcome.
        try { log(msg) } catch (_: Throwable) {}
    }

    private sealed class Gate {
        class Stop(val outcome: String) : Gate()
        class Go(val version: Int) : Gate()
    }

    private class Installed(val outcome: String, val files: ShieldPackFiles? = null)

    companion object {
        const val PRODUCT = "narea"

        private const val DAY_MS = 86_400_000L

        /** Self-test budget for the retry after a timing failure. */
        const val RELAXED_BUDGET_MS = 1000L

        /** Passes over the store before [load] gives up. */
        private const val MAX_LOAD_PASSES = 3

        /** Installed versions kept when pruning. */
        private const val KEEP = 2

        // One process-wide monitor guards the pack store and the state ledger
        val LOCK: Any = Object()

        /**
         * Reject reasons on load that prove the stored pack corrupt, so it is
         * marked bad.
         */
        private val PROVES_CORRUPT: Set<String> = setOf(
            "malformed", "signature", "files", "size", "hash",
            "version", "product", "format")

        // Own self-test failures that repeat for the same pack on this build
        private val DETERMINISTIC_OWN: Set<String> = setOf(
            "denylist_leak", "reference_miss", "mismatch", "parity",
            "fold", "rules_load", "policy_load", "vectors_load",
            "vectors_empty", "decode",
        )

        internal fun isDeterministicOwnFailure(reason: String): Boolean =
            reason in DETERMINISTIC_OWN

        /** A positive decimal integer of at most ten digits. */
        private val VERSION = Regex("[1-9][0-9]{0,9}")

        /**
         * Builds a sync over the pack root in [filesDir], migrating older
         * storage first.
         */
        fun create(
            filesDir: File,
            appVersion: String,
            appVersionCode: Int,
            stamps: SelfTestStamps?,
            keyring: () -> SharedPackKeyring? = { SharedPackKeys.default },
        ): SharedPackSync {
            // Migration runs before the root is resolved, so the sync never opens storage that has
            // not been migrated.
            SharedPackPaths.ensureMigrated(filesDir)
            return SharedPackSync(SharedPackPaths.rootIn(filesDir), keyring,
            appVersion, appVersionCode, stamps = stamps)
        }

        /**
         * Runs the pack self-test with [budgetMs] as the time limit. Returns
         * null when it passes, else the failure reason.
         */
        fun defaultSelfTest(
            rules: String,
            policy: String,
            vectors: String,
            denyPrefixes: List<String>,
            budgetMs: Long = ShieldLimits.DEFAULT.maxMillis,
        ): String? {
            val report = ShieldPackSelfTest.run(
                rulesJson = rules,
                policyJson = policy,
                vectorsJsonl = vectors,
                limits = ShieldLimits(maxMillis = budgetMs),
                denyPrefixes = denyPrefixes,
            )
            Log.i("NareaShieldPack", "shared pack ${report.summary()}")
            // A failed report without a reason is reported as "failed".
            return if (report.ok) null else report.reason ?: "failed"
        }

        private fun netOutcome(t: Throwable): String =
            if (t is PackTooLargeException) "too_large"
            else if (t is ShieldPackHttpException) "http"
            else "network"

        private fun sha256Hex(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** The manifest's numeric `version`, or null when absent or out of range. */
        internal fun versionOf(manifest: ByteArray): Int? = try {
            val root = Json.parseToJsonElement(String(manifest, Charsets.UTF_8)) as? JsonObject
            // A version given as a JSON string is ignored.
            val raw = (root?.get("version") as? JsonPrimitive)
                ?.takeIf { !it.isString }
                ?.content
            // The pattern refuses 0, a sign, leading zeros, decimals and exponents; a ten-digit
            // value above Int.MAX_VALUE, such as 2147483648, also gives null.
            raw?.takeIf { it.matches(VERSION) }?.toLong()
                ?.takeIf { it <= Int.MAX_VALUE }?.toInt()
        } catch (_: Throwable) { null }

        /**
         * The manifest's clock claims, checked before any download:
         * - "expired" when `expires` is not after [now];
         * - "clock" when `created` lies more than a day after [now].
         */
        internal fun early(manifest: ByteArray, now: Long): String? = try {
            val root = Json.parseToJsonElement(
                String(manifest, Charsets.UTF_8)) as? JsonObject
            val expires = root?.earlyString("expires")?.let(PackManifestCodec::parseIso)
            val created = root?.earlyString("created")?.let(PackManifestCodec::parseIso)
            when {
                // An expiry equal to now already counts as expired.
                expires != null && now >= expires -> "expired"
                // A creation time up to one day ahead is tolerated; with now = 0, a created value
                // of 86,400,001 gives "clock".
                created != null && created - DAY_MS > now -> "clock"
                else -> null
            }
        } catch (_: Throwable) {
            // Any parse error counts as passing this check, so a manifest with unreadable times is
            // not stopped here.
            null
        }

        private fun JsonObject.earlyString(name: String): String? =
            (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
