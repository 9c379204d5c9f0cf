package com.pritevo.app.shield.pack.shared

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parse and canonicalise pack manifests.
 *
 * `parse` rejects inputs that are not byte-for-byte the [canonical] encoding of
 * what they describe.
 */
object PackManifestCodec {

    const val FORMAT = "shield-pack/1"

    /** The three artifacts a pack carries, in canonical order. */
    val FILE_NAMES: List<String> =
        listOf("shield-rules.json", "scamshield-policy.json", "selftest-vectors.jsonl")

    /** The signature algorithms a manifest may name; anything else rejects. */
    val ALGS: Set<String> = setOf("Ed25519", "ECDSA-P256-SHA256")

    /** Hard caps on the manifest size and on each file's size. */
    const val MAX_MANIFEST_BYTES: Int = 64 * 1024

    const val MAX_FILE_BYTES: Long = 5L * 1024 * 1024

    /** The longest span a manifest may have between creation and expiry. */
    const val MAX_LIFETIME_MS: Long = 30L * 24 * 60 * 60 * 1000

    /** The largest integer a JSON number carries exactly as a double. */
    private const val MAX_SAFE: Long = 9_007_199_254_740_991

    private val label = Regex("""[A-Za-z0-9._-]{1,64}""")
    private val keyId = Regex("""[a-z0-9-]{3,32}""")
    private val prefix = Regex("""[a-z0-9.]+\.""")
    private val sha = Regex("""[0-9a-f]{64}""")
    private val integer = Regex("""0|[1-9][0-9]{0,15}""")
    private val integerKey = Regex("""0|[1-9][0-9]*""")
    private val date = Regex("""([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})Z""")
    private val semver = Regex("""[0-9]{1,9}\.[0-9]{1,9}\.[0-9]{1,9}""")

    fun isSemver(s: String): Boolean = semver.matches(s)

    /**
     * Parse and canonicalise.
     *
     * Returns null for any input that is larger than [MAX_MANIFEST_BYTES], is not
     * valid UTF-8 JSON describing a manifest, has an expiry that is not after its
     * creation or lies more than [MAX_LIFETIME_MS] after it, or is not the
     * canonical encoding of what it describes. No partial manifest is ever
     * returned, and the reason of failure is not reported.
     */
    fun parse(bytes: ByteArray): PackManifest? {
        // The size cap is checked before decoding, which bounds the work on oversized input.
        if (bytes.size > MAX_MANIFEST_BYTES) return null
        val text = try {
            // A strict decoder fails on malformed bytes instead of substituting U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            return null
        }
        val root = try {
            Json.parseToJsonElement(text)
        } catch (_: SerializationException) {
            return null
        }
        val obj = root as? JsonObject ?: return null
        val m = fromJson(obj) ?: return null
        // These checks run after extraction because both times must already parse.
        if (m.expiresMs <= m.createdMs) return null
        if (m.expiresMs - m.createdMs > MAX_LIFETIME_MS) return null
        val canonical = canonical(m).toByteArray(Charsets.UTF_8)
        // Byte equality rejects any other spelling of the same manifest: whitespace, other key
        // order, other escapes, a missing final line feed, or a repeated key, since [canonical]
        // writes each key once.
        return m.takeIf { canonical.contentEquals(bytes) }
    }

    // ── extraction ------------------------------------------------------------

    private fun str(e: JsonElement?): String? {
        val p = e as? JsonPrimitive ?: return null
        if (!p.isString) return null
        return p.content
    }

    private fun int(e: JsonElement?, min: Long): Long? {
        val p = e as? JsonPrimitive ?: return null
        // The content of a number literal is its raw text, so `-1`, `1.0`, `1e3`, `true` and
        // `null` fail the pattern. Quoted numbers are refused, and at most 16 digits keep `toLong`
        // from overflowing.
        if (p.isString || !integer.matches(p.content)) return null
        val v = p.content.toLong()
        // The pattern still admits 9999999999999999, so values of 2^53 and above are refused here.
        return v.takeIf { min <= it && it < (MAX_SAFE + 1) }
    }

    private fun fromJson(o: JsonObject): PackManifest? {
        val versionLong = int(o["version"], 1) ?: return null
        val packVersion = str(o["packVersion"])?.takeIf(label::matches) ?: return null
        val policyVersion = str(o["policyVersion"])?.takeIf(label::matches) ?: return null
        val stage = str(o["stage"])?.takeIf { it == "shadow" || it == "active" } ?: return null
        val createdMs = parseIso(str(o["created"]) ?: return null) ?: return null
        val expiresMs = parseIso(str(o["expires"]) ?: return null) ?: return null
        // The `return null` inside the lambda leaves [fromJson], so one bad prefix rejects the
        // whole manifest.
        val denyPrefixes = (o["denyPrefixes"] as? JsonArray)
            ?.map { e ->
                str(e)?.takeIf(prefix::matches) ?: return null
            } ?: return null
        val filesObj = o["files"] as? JsonObject ?: return null
        val files = LinkedHashMap<String, PackManifest.FileEntry>()
        for ((name, v) in filesObj) {
            // Purely numeric keys are refused.
            if (integerKey.matches(name)) return null
            val e = v as? JsonObject ?: return null
            val hash = str(e["sha256"])?.takeIf(sha::matches) ?: return null
            val bytes = int(e["bytes"], 0) ?: return null
            files[name] = PackManifest.FileEntry(hash, bytes)
        }
        val format = str(o["format"]) ?: return null
        val product = str(o["product"]) ?: return null
        // Manifests whose version does not fit an Int are refused rather than truncated.
        val version = versionLong.toInt().takeIf { it.toLong() == versionLong } ?: return null
        return PackManifest(
            format = format,
            product = product,
            version = version,
            packVersion = packVersion,
            policyVersion = policyVersion,
            stage = stage,
            createdMs = createdMs,
            expiresMs = expiresMs,
            minAppVersion = str(o["minAppVersion"])?.takeIf(::isSemver) ?: return null,
            keyId = str(o["keyId"])?.takeIf(keyId::matches) ?: return null,
            alg = str(o["alg"])?.takeIf { it in ALGS } ?: return null,
            denyPrefixes = denyPrefixes,
            files = files,
        )
    }

    // ── time -------------------------------------------------------------------

    /**
     * The `Z` instant of the generator, as Unix milliseconds, or null if it is
     * not of that exact shape or names an impossible date.
     *
     * Fixed offsets and lowercase `t` are rejected rather than converted.
     */
    fun parseIso(s: String): Long? {
        val m = date.matchEntire(s) ?: return null
        // Every group is at most four digits, so `toInt` cannot fail.
        val n = m.groupValues.drop(1).map { it.toInt() }
        val y = n[0]
        val mo = n[1]
        val d = n[2]
        val h = n[3]
        val mi = n[4]
        val se = n[5]
        // The day is checked after the month, because `dim` is indexed by it.
        if (mo !in 1..12 || h > 23 || mi > 59 || se > 59) return null
        // The pattern allows years 0000 to 9999; year 0 counts as leap since it divides by 400.
        val leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0
        val dim = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        if (d !in 1..dim[mo - 1]) return null
        // Days since the epoch (Hinnant's algorithm), in integers only.
        val yy = if (mo <= 2) y - 1 else y
        val era = Math.floorDiv(yy, 400)
        val yoe = yy - era * 400
        val doy = (153 * (if (mo > 2) mo - 3 else mo + 9) + 2) / 5 + d - 1
        // Example: 2000-03-01 gives yy 2000, era 5, yoe 0, doy 0, doe 0, so days is 5 * 146097 -
        // 719468 = 11017.
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val days = era * 146097L + doe - 719468
        // Example: 1970-01-02T01:02:03Z is day 1, so ((1 * 24 + 1) * 60 + 2) * 60000 + 3000 =
        // 90123000.
        return ((days * 24 + h) * 60 + mi) * 60_000 + se * 1000L
    }

    // ── canonical encoding -----------------------------------------------------

    /**
     * The exact bytes a signed manifest is, with a trailing line feed.
     *
     * Keys are written in a fixed order with no whitespace. `files` is written in
     * `FILE_NAMES` order when it holds exactly those names; any other key set
     * keeps its own order.
     */
    fun canonical(m: PackManifest): String {
        val names = m.files.keys.toList()
        // Only the exact three-name set is reordered. Any other key set keeps the order of
        // `m.files`, which [fromJson] fills in parse order.
        val ordered = if (names.size == FILE_NAMES.size && names.toSet() == FILE_NAMES.toSet()) {
            FILE_NAMES
        } else {
            names
        }
        return buildString(512) {
            append("""{"format":""").appendJson(m.format)
            append(",\"product\":").appendJson(m.product)
            append(",\"version\":").append(m.version)
            append(",\"packVersion\":").appendJson(m.packVersion)
            append(",\"policyVersion\":").appendJson(m.policyVersion)
            append(",\"stage\":").appendJson(m.stage)
            append(",\"created\":").appendJson(iso(m.createdMs))
            append(",\"expires\":").appendJson(iso(m.expiresMs))
            append(",\"minAppVersion\":").appendJson(m.minAppVersion)
            append(",\"keyId\":").appendJson(m.keyId)
            append(",\"alg\":").appendJson(m.alg)
            append(",\"denyPrefixes\":[")
            m.denyPrefixes.forEachIndexed { i, s ->
                if (i > 0) append(',')
                appendJson(s)
            }
            append("],\"files\":{")
            ordered.forEachIndexed { i, name ->
                val f = m.files.getValue(name)
                if (i > 0) append(',')
                appendJson(name).append(":{\"sha256\":").appendJson(f.sha256)
                append(",\"bytes\":").append(f.bytes).append('}')
            }
            // The line feed is part of the signed bytes, so input without it never matches.
            append("}}\n")
        }
    }

    /** Inverse of [parseIso], for [canonical]. */
    private fun iso(ms: Long): String {
        val days = Math.floorDiv(ms, 86_400_000L)
        // floorDiv keeps rem in 0..86399 for times before 1970. Milliseconds below a second are
        // dropped, which [parseIso] never produces.
        val rem = ((ms - days * 86_400_000L) / 1000).toInt()
        // Civil-from-days (Hinnant), the inverse of the day count in [parseIso].
        val z = days + 719468
        val era = Math.floorDiv(z, 146097L)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val d = (doe - (365 * yoe + yoe / 4 - yoe / 100))
        val mp = (5 * d + 2) / 153
        val day = (d - (153 * mp + 2) / 5 + 1).toInt()
        val mo = (if (mp < 10) mp + 3 else mp - 9).toInt()
        val y = (yoe + era * 400 + if (mo <= 2) 1 else 0).toInt()
        return "%04d-%02d-%02dT%02d:%02d:%02dZ".format(
            Locale.ROOT, y, mo, day, rem / 3600, (rem / 60) % 60, rem % 60,
        )
    }

    /** Append a JSON string literal with emitter-minimal escaping. */
    private fun StringBuilder.appendJson(s: String): StringBuilder {
        append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> append("""\"""")
                c == '\\' -> append("""\\""")
                c == '\b' -> append("""\b""")
                c == '\u000C' -> append("""\f""")
                c == '\n' -> append("""\n""")
                c == '\r' -> append("""\r""")
                c == '\t' -> append("""\t""")
                // Any other control character: `\u00XX`, lowercase hex.
                c.code < 0x20 -> append("""\u""").append("%04x".format(Locale.ROOT, c.code))
                // A valid surrogate pair is written raw.
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    append(c).append(s[i + 1])
                    i++
                }
                // A lone surrogate is escaped.
                c.isSurrogate() ->
                    append("""\u""").append("%04x".format(Locale.ROOT, c.code))
                else -> append(c)
            }
            i++
        }
        return append('"')
    }
}
