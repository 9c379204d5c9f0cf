package com.pritevo.app.shield.pack.shared

import com.pritevo.app.shield.pack.ScamInput
import com.pritevo.app.shield.pack.ScamSender
import com.pritevo.app.shield.pack.ShieldEngine
import com.pritevo.app.shield.pack.ShieldLimits
import com.pritevo.app.shield.pack.ShieldRules
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Hermetic verifier for a candidate pack. Each vector carries an
 * adversarial input and the proposition it must produce; every vector
 * has to pass for the self-test to succeed.
 *
 * Vectors are ALWAYS evaluated on a fresh engine with the candidate
 * rule set.
 *
 * Authoring constraints (enforced structurally in [parseVectors]):
 *   - The vector text must decode as UTF-8 and must not contain a BOM
 *     or any `\r`. Inputs with embedded newlines are not supported by
 *     the vector format.
 *   - The vector file is newline-delimited JSON; each non-empty line
 *     parses with the default `Json` codec into a strict vector object
 *     (closed key set, raw control characters rejected).
 *   - Vector strings share the `ScamInput` text caps (2000 chars
 *     combined).
 */
object PackSelfTest {
    /** Combined subject and text cap for a vector. */
    const val MAX_TEXT_CHARS: Int = 2000

    /**
     * Vector-count cap. [parseVectors] stops before constructing a
     * `Vector` for the (cap + 1)-th non-blank line, so adversarial input
     * cannot force an unbounded allocation.
     */
    const val MAX_SELFTEST_VECTORS: Int = 5000

    /**
     * Runs a vector file against a candidate rule blob on a fresh engine and
     * reports whether every vector produced its expected proposition.
     *
     * The hermetic budget is scaled to the number of attempts and the
     * per-vector budget. The per-vector contract is enforced by the caller's
     * [perVectorBudgetMs]. Each vector is a sequential assessment and is
     * tried at most `retries + 1` times.
     *
     * Any structural failure, including resource-cap rejection, bad UTF-8,
     * malformed vector JSON, oversized text, or stack overflow, is treated as
     * a failed self-test and yields `false`.
     */
    fun run(
        rules: ByteArray,
        vectors: ByteArray,
        perVectorBudgetMs: Long = 200L,
        retries: Int = 2,
        nanoTime: () -> Long = System::nanoTime,
    ): Boolean = try {
        // Structural rejections surface either as a null from parsing or as an exception thrown
        // inside, and both end as false here.
        runChecked(
            rules = rules,
            vectors = vectors,
            perVectorBudgetMs = perVectorBudgetMs,
            retries = retries,
            nanoTime = nanoTime,
        )
    } catch (_: Exception) {
        false
    } catch (_: StackOverflowError) {
        false
    }

    private fun runChecked(
        rules: ByteArray,
        vectors: ByteArray,
        perVectorBudgetMs: Long,
        retries: Int,
        nanoTime: () -> Long,
    ): Boolean {
        val parsed = parseVectors(vectors) ?: return false
        val rulesJson = strictText(rules) ?: return false
        // The cumulative hermetic budget covers every attempt with headroom,
        // with a floor of 1ms.
        val attempts = retries.coerceAtLeast(0) + 1
        // Example: retries = 2 gives 3 attempts, so the budget is 3 * 200 * 4 = 2400 ms. The floor
        // covers a zero or negative per-vector budget.
        val selfTestBudgetMs =
            (attempts.toLong() * perVectorBudgetMs * 4)
                .coerceAtLeast(1L)
        val limits = ShieldLimits(
            maxTextChars = MAX_TEXT_CHARS + 1,
            maxScanChars = Long.MAX_VALUE,
            maxMillis = selfTestBudgetMs,
        )
        val engine = ShieldEngine(
            rules = ShieldRules.parse(rulesJson),
            limits = limits,
        )

        // Warm the freshly-constructed candidate engine so the first parsed
        // vector does not absorb first-use costs. This is outside the timed
        // measurement for every vector.
        engine.warmUp()

        for (v in parsed) {
            var passed = false
            // return@repeat only skips the rest of one iteration. After a pass, the remaining
            // iterations do nothing.
            repeat(attempts) {
                // Once one attempt passes, stop.
                if (passed) return@repeat
                val started = nanoTime()
                val assessment = engine.assess(v.input)
                // Integer division truncates, so 200.9 ms counts as 200 and is still within a 200
                // ms budget.
                val elapsedMs = (nanoTime() - started) / 1_000_000
                val withinBudget = elapsedMs <= perVectorBudgetMs
                val proposition = assessment.fired
                // An attempt counts only if it is both on time and correct. A late but correct
                // result falls through to the next attempt.
                if (withinBudget && proposition.contains(v.expects)) passed = true
            }
            if (!passed) return false
        }
        return true
    }

    private class Vector(
        val input: ScamInput,
        val expects: String,
    )

    private fun strictText(bytes: ByteArray): String? {
        /**
         * The UTF-8 decoder would decode a leading BOM as U+FEFF instead of rejecting it, so it is
         * refused explicitly.
         */
        if (
            bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return null
        }
        return try {
            // REPORT makes bad bytes throw instead of being replaced with U+FFFD.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    private val VECTOR_FIELDS =
        setOf("id", "subject", "text", "links", "sourceApp", "sender", "expects")

    private val SENDER_FIELDS =
        setOf("displayName", "handles", "isVip", "repliesByMeLast90d")

    private fun parseVectors(bytes: ByteArray): List<Vector>? {
        val text = strictText(bytes) ?: return null
        // Any `\r` fails the whole file, so CRLF-terminated files are rejected.
        if (text.contains('\r')) return null
        val out = mutableListOf<Vector>()
        for (line in text.split('\n')) {
            // A trailing newline yields an empty last segment, and blank lines are skipped without
            // counting toward the cap.
            if (line.isEmpty()) continue
            // Leading or trailing whitespace around the object also fails this check.
            if (!line.startsWith('{') || !line.endsWith('}')) return null
            // RFC 8259 forbids unescaped control characters inside JSON strings.
            if (rawControl(line)) return null
            // Cap before allocating the (cap + 1)-th Vector, so a corpus
            // cannot force unbounded work.
            if (out.size == MAX_SELFTEST_VECTORS) return null
            val decoded = Json.parseToJsonElement(line) as? JsonObject ?: return null
            out.add(vectorOf(decoded) ?: return null)
        }
        // A file with no vectors is a failure, not a vacuous pass.
        return out.ifEmpty { null }
    }

    private val INT = Regex("""-?(0|[1-9][0-9]*)""")

    private fun rawControl(line: String): Boolean {
        var inString = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (inString) {
                when {
                    // Skips the escaped character, so `\"` does not close the string.
                    c == '\\' -> i++
                    c == '"' -> inString = false
                    // This covers tab as well. Tab is tolerated only between tokens.
                    c < ' ' -> return true
                }
            } else {
                if (c == '"') inString = true
                else if (c < ' ' && c != '\t') return true
            }
            i++
        }
        return false
    }

    private fun text(e: JsonElement?): String? {
        val p = e as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    private fun strings(e: JsonElement?): List<String>? {
        val a = e as? JsonArray ?: return null
        // The `return null` inside the lambda returns from strings(), so one non-string element
        // rejects the whole array. An empty array yields an empty list.
        return a.map { text(it) ?: return null }
    }

    private fun bool(e: JsonElement?): Boolean? {
        val p = e as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive. String-typed "true" is rejected.
        if (p is JsonNull || p.isString) return null
        // Symmetric with int32(): toBooleanStrictOrNull() accepts ONLY "true"|"false".
        return p.content.toBooleanStrictOrNull()
    }

    private fun int32(e: JsonElement?): Int? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull || p.isString) return null
        // Rejects leading zeros, `+`, fractions and exponents, e.g. "007" or "1e3". Values such as
        // 2147483648 pass the regex but fail the range check.
        if (!INT.matches(p.content)) return null
        val v = p.content.toLongOrNull() ?: return null
        return if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else null
    }

    private fun vectorOf(j: JsonObject): Vector? {
        // Closed schema: key sets are enforced in both directions.
        if (j.keys != VECTOR_FIELDS) return null
        text(j["id"]) ?: return null // required, non-null; value unused
        // getValue cannot throw here because the key set was already matched exactly.
        val subject = if (j.getValue("subject") is JsonNull) null else text(j.getValue("subject")) ?: return null
        val body = text(j["text"]) ?: return null
        val sender = if (j.getValue("sender") is JsonNull) {
            null
        } else {
            val s = j.getValue("sender") as? JsonObject ?: return null
            if (s.keys != SENDER_FIELDS) return null
            val displayName = text(s["displayName"]) ?: return null
            val handles = strings(s["handles"]) ?: return null
            val isVip = bool(s["isVip"]) ?: return null
            val repliesByMeLast90d = int32(s["repliesByMeLast90d"]) ?: return null
            ScamSender(displayName, handles, isVip, repliesByMeLast90d)
        }
        // A null subject counts as 0. Example: a 1500-char subject plus a 600-char text is 2100,
        // which is rejected.
        if ((subject?.length ?: 0) + body.length > MAX_TEXT_CHARS) return null
        val input = ScamInput(
            subject = subject,
            text = body,
            links = strings(j["links"]) ?: return null,
            sourceApp = text(j["sourceApp"]) ?: return null,
            sender = sender,
        )
        val expects = text(j["expects"]) ?: return null
        return Vector(input, expects)
    }
}
