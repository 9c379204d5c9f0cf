/*
 * Persists two small records for shared-pack sync: the last manifest decision, keyed by digest,
 * app version and keyring fingerprint, and the time of the last unsuccessful attempt. Callers read
 * the stored result and ask usable whether it still decides the current digest, write a new
 * decision with writeResult, and use markAttempt, withinGate and clearAttempt to space out
 * retries. Every read goes through readSmall, which rejects links, non-files and files over
 * MAX_BYTES. Every rejected or unparseable file is deleted on read, so the next write starts
 * fresh.
 */
package com.pritevo.app.shield.pack

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.math.abs

/**
 * The shared-pack sync bookkeeping that must survive process death: two
 * single-line overwrite files in [dir].
 *
 * **Manifest result (`manifest-result`)** — the idempotence gate. One
 * line: `<digest> <reason> <appVer> <fp> <at>`. A digest is remembered
 * (ok or rejected) only while app version + keyring fingerprint still
 * match.
 *
 * **Attempt gate (`last-attempt`)** — one epoch-seconds line, cleared
 * after a success; within [GATE_SEC] of it further attempts are gated.
 *
 * Reads are symlink-free and size-capped, and a corrupt or foreign file
 * is deleted and treated as absent rather than parsed.
 */
class SharedPackState(
    private val dir: File,
    private val appVersion: String,
    private val fingerprint: String,
) {
    /** The decoded manifest-result record. */
    class Result(
        val digest: String,
        val reason: String,
        val appVersion: String,
        val fingerprint: String,
        val atSec: Long,
    )

    /** The stored record, or null if absent/corrupt/foreign (the broken
     *  file is deleted so it cannot be re-read). A timestamp more than
     *  [PLAUSIBLE_SEC] away from now, or more than [FUTURE_SLACK_SEC] in
     *  the future, reads as absent as well. */
    fun readResult(nowSec: Long): Result? {
        val line = readSmall(RESULT) ?: return null
        /**
         * Splitting on single spaces means any doubled space yields an empty token and fails the
         * five-token check, as does an app version that contains a space.
         */
        val tok = line.split(' ')
        val parsed = if (tok.size == 5 &&
            HEX64.matches(tok[0]) &&
            (tok[1] == "ok" || tok[1] in DETERMINISTIC || tok[1] in EXPIRING) &&
            VERSION_TOKEN.matches(tok[2]) &&
            HEX64.matches(tok[3]) &&
            DIGITS.matches(tok[4])
        ) {
            // Reject negative, implausible or far-future timestamps.
            tok[4].toLongOrNull()
                ?.takeIf { it >= 0 && abs(it - nowSec) <= PLAUSIBLE_SEC && it - nowSec <= FUTURE_SLACK_SEC }
                ?.let { Result(tok[0], tok[1], tok[2], tok[3], it) }
        } else {
            null
        }
        /**
         * Any failed check, including an implausible time, deletes the file. For example, with
         * nowSec 1,700,000,000, a stored 1,700,090,000 lies 90,000 s ahead, past the 86,400 s
         * slack, and is discarded.
         */
        if (parsed == null) delete(RESULT)
        return parsed
    }

    /**
     * Whether the stored result still decides [digest]: it must match the
     * digest, app version and fingerprint, and an [EXPIRING] reason must
     * be younger than [EXPIRY_SEC].
     */
    fun usable(r: Result, digest: String, nowSec: Long): Boolean {
        if (r.digest != digest || r.appVersion != appVersion || r.fingerprint != fingerprint) return false
        // Only EXPIRING reasons decay with the result's age; the others
        // are remembered until digest, app version or fingerprint change.
        if (r.reason in EXPIRING) {
            val age = nowSec - r.atSec
            // Age counts from the stored write time. Written at 1,000 and checked at 87,400, the
            // age is 86,400, which equals EXPIRY_SEC, so the result no longer applies. A negative
            // age from a clock set back also rejects it.
            if (age < 0 || age >= EXPIRY_SEC) return false
        }
        return true
    }

    /**
     * Persist the decision for [digest]. Best-effort overwrite; on failure
     * the digest simply stays unremembered. Returns whether it committed.
     */
    fun writeResult(digest: String, reason: String, nowSec: Long): Boolean =
        write(RESULT, "$digest $reason $appVersion $fingerprint $nowSec")

    /** The persisted attempt mark, or null if absent/corrupt (the broken
     *  file is deleted). An implausible timestamp reads as absent. */
    fun readAttempt(nowSec: Long): Long? {
        val line = readSmall(ATTEMPT) ?: return null
        val parsed = if (DIGITS.matches(line)) line.toLongOrNull() else null
        // Unlike results, attempt marks get no future slack; a future mark survives here but gives
        // a negative difference that withinGate does not count.
        val at = parsed?.takeIf { it >= 0 && abs(it - nowSec) <= PLAUSIBLE_SEC }
        if (at == null) delete(ATTEMPT)
        return at
    }

    /** Whether the 6 h gate applies now: a usable marker exists and is
     *  still within [GATE_SEC]. */
    fun withinGate(nowSec: Long): Boolean = readAttempt(nowSec)?.let { nowSec - it in 0..<GATE_SEC } == true

    /** Persist the attempt mark at [nowSec] (overwrite). Returns whether
     *  it committed. */
    fun writeAttempt(nowSec: Long): Boolean = write(ATTEMPT, nowSec.toString())

    /** Arm the gate only when no in-window marker exists; an in-window
     *  predecessor is never rewritten. */
    fun markAttempt(nowSec: Long) {
        // A mark is rewritten only once the window has lapsed, so attempts at 0 and 3,600 keep the
        // mark at 0, and the gate opens at 21,600 rather than sliding forward.
        if (!withinGate(nowSec)) writeAttempt(nowSec)
    }

    /** Remove the attempt mark after a success. */
    fun clearAttempt() = delete(ATTEMPT)

    private fun readSmall(name: String): String? {
        val f = File(dir, name)
        try {
            // `f.exists()` follows links: a dangling symlink reads "absent"
            // even though it is present, so the link itself is checked too.
            if (!f.exists() && !SharedPackPaths.isLink(f)) return null
            // A link or directory at the name falls through to the delete below, as does a read
            // that exceeds the cap.
            if (f.isFile && !SharedPackPaths.isLink(f)) {
                val raw = readCapped(f, MAX_BYTES)
                if (raw != null) {
                    // The decoder reports malformed bytes instead of replacing them, so invalid
                    // UTF-8 throws and the file is deleted; trim strips a trailing newline.
                    return Charsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(raw))
                        .toString()
                        .trim()
                }
            }
        } catch (_: Throwable) {
            // unreadable or not UTF-8: treated as corrupt below
        }
        delete(name)
        return null
    }

    private fun readCapped(f: File, max: Int): ByteArray? =
        FileInputStream(f).use { stream ->
            val buf = ByteArray(max + 1)
            var n = 0
            // Reading into a buffer one byte larger than max tells an oversized file apart: 1,024
            // bytes pass, while filling all 1,025 means the file is too big and yields null.
            while (n < buf.size) {
                val r = stream.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            if (n > max) null else buf.copyOf(n)
        }

    private fun write(name: String, line: String): Boolean = runCatching {
        dir.mkdirs()
        val f = File(dir, name)
        // Clear a non-file (directory or dangling link) occupying the name.
        if ((f.exists() || SharedPackPaths.isLink(f)) && !f.isFile) SharedPackPaths.deleteTree(f)
        // writeText replaces any previous contents, and any exception along the way turns into
        // false.
        f.writeText(line, Charsets.UTF_8)
        true
    }.getOrDefault(false)

    private fun delete(name: String) {
        runCatching { SharedPackPaths.deleteTree(File(dir, name)) }
    }

    companion object {
        const val RESULT = "manifest-result"
        const val ATTEMPT = "last-attempt"
        private const val MAX_BYTES = 1024

        /** Idempotence-gate TTL for [EXPIRING] reasons: 24 h. */
        const val EXPIRY_SEC = 24L * 3600

        /** The 6 h attempt gate window. */
        const val GATE_SEC = 6L * 3600

        /** Plausibility bound for a stored epoch timestamp (ten years). */
        private const val PLAUSIBLE_SEC = 315_360_000L

        /** How far a stored result timestamp may lie in the future. */
        private const val FUTURE_SLACK_SEC = 24L * 3600

        /**
         * The digest and fingerprint written by writeResult must be 64 lowercase hex characters,
         * or every stored result will read back as corrupt.
         */
        private val HEX64 = Regex("[0-9a-f]{64}")
        /**
         * Allowing at most twelve digits keeps toLongOrNull from overflowing; 999,999,999,999 is
         * the largest accepted value.
         */
        private val DIGITS = Regex("[0-9]{1,12}")
        private val VERSION_TOKEN = Regex("[0-9A-Za-z._+-]{1,64}")

        /**
         * Rejection reasons remembered without expiry while digest, app
         * version and fingerprint match.
         */
        val DETERMINISTIC = setOf("malformed", "format", "product", "key", "version", "min_app")

        /** Rejection reasons remembered only for [EXPIRY_SEC]. */
        val EXPIRING = setOf("signature", "files", "size", "hash", "selftest", "selftest_own_transient", "error")

        /** Every remembered rejection reason: [DETERMINISTIC] + [EXPIRING]. */
        val REMEMBERED: Set<String> = DETERMINISTIC + EXPIRING
    }
}
