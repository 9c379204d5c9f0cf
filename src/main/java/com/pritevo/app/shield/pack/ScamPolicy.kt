/*
 * Parses a JSON routing policy for the scam shield, checks it against the shipped rules and maps
 * fired rule ids to a device band. parse reads the root object one section at a time and throws
 * IllegalArgumentException on a wrong type, an unknown key in a checked section, an unknown id or
 * a bad value, and only then builds the policy. The model and transition sections are optional and
 * fall back to SHADOW and false. bandOf is called on a parsed policy and reads only its bands map.
 */
package com.pritevo.app.shield.pack

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The routing policy for the scam shield rules.
 *
 * [version] is `YYYY-MM-DD.N`. [allow] is always a list; [bands] is keyed by shipped
 * rule id with value 1, 3 or "shadow".
 *
 * [bandsGated] lists the bands (2 and/or 3) the sender gate applies to. Default [2, 3].
 *
 * [modelBand2]/[modelBand3] are the classifier modes for band-2 and band-3 rules.
 * Default SHADOW.
 */
class ScamPolicy(
    val version: String,
    val bands: Map<String, Band>,
    val cooldownS: Long,
    val blockAfterSecondHitS: Long,
    val senderNewForDays: Int,
    val allow: List<AllowRule>,
    val bandsGated: List<Int> = listOf(2, 3),
    /** The policy's `transition.legacy_alarms` switch. Default false. */
    val legacyAlarms: Boolean = false,
    /** Band-2 classifier mode. Default SHADOW. */
    val modelBand2: ModelMode = ModelMode.SHADOW,
    /** Band-3 classifier mode. Default SHADOW. */
    val modelBand3: ModelMode = ModelMode.SHADOW,
) {
    /** The device cap: Band 1 if any fired rule is band 1, else the strongest fired band. */
    fun bandOf(firedIds: List<String>): Band {
        // Starting at SHADOW means that ids with no entry or a shadow band leave the result at
        // SHADOW; for example, a→3 and b→shadow give THREE for ["a","b"].
        var strongest: Band = Band.SHADOW
        for (id in firedIds) {
            when (bands[id]) {
                // The first band-1 id returns at once, so ONE always beats THREE, whatever the
                // order of the ids.
                Band.ONE -> return Band.ONE
                Band.THREE -> strongest = Band.THREE
                else -> Unit
            }
        }
        return strongest
    }

    companion object {
        /** Parses and validates a policy against [rules]; any violation throws IllegalArgumentException. */
        fun parse(json: String, rules: ShieldRules): ScamPolicy {
            val root = obj(Json.parseToJsonElement(json), "policy")
            // The schema must be the JSON number 1; the string "1" is filtered out by isString,
            // and 1.5 gives a null intOrNull, so both are rejected.
            val schema = (root["schema"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            if (schema != 1) {
                throw IllegalArgumentException(
                    "unsupported scamshield policy schema ${root["schema"]}",
                )
            }
            val version = str(root.req("version"), "version")
            // VERSION wants four, two and two digits joined by dashes, then a dot and one or more
            // digits.
            if (!VERSION.matches(version)) {
                throw IllegalArgumentException("bad version $version (want YYYY-MM-DD.N)")
            }
            val ruleIds = rules.rules.map { it.id }
            // LinkedHashMap keeps the bands in the order their keys appear in the JSON.
            val bands = LinkedHashMap<String, Band>()
            for ((id, el) in obj(root.req("bands"), "bands")) {
                // Together with the unbanded check below, this makes the keys of bands exactly the
                // set of shipped rule ids.
                if (id !in ruleIds) {
                    throw IllegalArgumentException("bands: unknown rule id $id")
                }
                bands[id] = band(el, id)
            }
            val unbanded = ruleIds.filter { it !in bands.keys }
            if (unbanded.isNotEmpty()) {
                throw IllegalArgumentException("bands: no band for rule(s) ${unbanded.joinToString(", ")}")
            }
            val cooldown = obj(root.req("cooldown"), "cooldown")
            only(cooldown, setOf("per_conversation_s", "block_after_second_hit_s"), "cooldown")
            val gate = obj(root.req("sender_gate"), "sender_gate")
            only(gate, setOf("new_for_days", "bands_gated"), "sender_gate")
            // Each entry must be the number 2 or 3; an empty array gives an empty list, and
            // repeated values are kept as they are.
            val gated = array(gate.req("bands_gated"), "sender_gate.bands_gated").map {
                (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.intOrNull
                    ?.takeIf { b -> b == 2 || b == 3 }
                    ?: throw IllegalArgumentException("sender_gate.bands_gated: expected 2 or 3, got $it")
            }
            var modelBand2 = ModelMode.SHADOW
            var modelBand3 = ModelMode.SHADOW
            // If band2 or band3 is missing, that mode stays SHADOW; any value other than the
            // strings "shadow" and "live" becomes OFF instead of throwing.
            root["model"]?.let { obj(it, "model") }?.let { model ->
                model["band2"]?.let { modelBand2 = modelMode(it) }
                model["band3"]?.let { modelBand3 = modelMode(it) }
            }
            var legacyAlarms = false
            root["transition"]?.let { obj(it, "transition") }?.let { t ->
                only(t, setOf("legacy_alarms"), "transition")
                t["legacy_alarms"]?.let { el ->
                    val p = (el as? JsonPrimitive)?.takeIf { !it.isString }
                    legacyAlarms = p?.booleanOrNull
                        ?: throw IllegalArgumentException(
                            "transition.legacy_alarms: expected a boolean, got $el",
                        )
                }
            }
            val allow = ArrayList<AllowRule>()
            for (el in array(root.req("allowlist"), "allowlist")) {
                val a = (el as? JsonObject)
                    ?: throw IllegalArgumentException("allowlist entry: expected an object")
                only(a, setOf("id", "lang", "country", "when", "caps_to"), "allowlist entry")
                val id = str(a.req("id"), "allowlist id")
                // Ids must be 1 to 64 characters long, counted as UTF-16 chars.
                if (id.length !in 1..64) {
                    throw IllegalArgumentException("allowlist: bad id length for '$id'")
                }
                // This duplicate check scans every entry added so far, so the cost grows with the
                // square of the list length.
                if (allow.any { it.id == id }) {
                    throw IllegalArgumentException("allowlist: duplicate id $id")
                }
                val lang = str(a.req("lang"), "allowlist $id lang")
                // "any" is a wildcard; any other value must be one of the codes in LANGS.
                if (lang != "any" && lang !in LANGS) {
                    throw IllegalArgumentException("allowlist $id: unknown lang $lang")
                }
                val country = str(a.req("country"), "allowlist $id country")
                // Without "any", the country must be exactly two uppercase ASCII letters.
                if (country != "any" && !COUNTRY.matches(country)) {
                    throw IllegalArgumentException("allowlist $id: bad country $country")
                }
                val caps = str(a.req("caps_to"), "allowlist $id caps_to")
                // "caution" is the only cap that is accepted.
                if (caps != "caution") {
                    throw IllegalArgumentException("allowlist $id: caps_to must be caution, got $caps")
                }
                val whenObj = obj(a.req("when"), "allowlist $id when")
                only(whenObj, setOf("all"), "allowlist $id when")
                // Each atom must be a JSON string, and the all list must hold at least one.
                val atoms = array(whenObj.req("all"), "allowlist $id when.all").map { str(it, "allowlist $id atom") }
                if (atoms.isEmpty()) {
                    throw IllegalArgumentException("allowlist $id: when.all must not be empty")
                }
                atoms.forEach { checkAtom(id, it, rules) }
                allow.add(AllowRule(id, lang, country, atoms))
            }
            // The numeric fields are checked here, after all the other sections, so a structural
            // error is reported before a bad number.
            return ScamPolicy(
                version = version,
                bands = bands,
                cooldownS = positive(cooldown.req("per_conversation_s"), "cooldown.per_conversation_s"),
                blockAfterSecondHitS = positive(cooldown.req("block_after_second_hit_s"), "cooldown.block_after_second_hit_s"),
                senderNewForDays = positive(gate.req("new_for_days"), "sender_gate.new_for_days").toInt(),
                allow = allow,
                bandsGated = gated,
                legacyAlarms = legacyAlarms,
                modelBand2 = modelBand2,
                modelBand3 = modelBand3,
            )
        }

        /**
         * The atom splits at the first colon; "p:x:y" has kind "p" and ref "x:y".
         */
        private fun checkAtom(ruleId: String, atom: String, rules: ShieldRules) {
            val colon = atom.indexOf(':')
            if (colon < 0) {
                throw IllegalArgumentException("allowlist $ruleId: bad atom $atom")
            }
            val kind = atom.substring(0, colon)
            val ref = atom.substring(colon + 1)
            when (kind) {
                "p" -> if (ref !in rules.patterns) {
                    throw IllegalArgumentException("allowlist $ruleId: unknown pattern $ref")
                }
                "f" -> if (ref !in FEATURES) {
                    throw IllegalArgumentException("allowlist $ruleId: unknown feature $ref")
                }
                else -> throw IllegalArgumentException("allowlist $ruleId: bad atom $atom")
            }
        }

        /** 1, 3 or "shadow" — ints must be literal integers (no float truncation). */
        private fun band(el: JsonElement, ruleId: String): Band {
            // The "shadow" string is checked first; any other string fails both numeric tests
            // below.
            val p = el as? JsonPrimitive
            if (p != null && p.isString && p.content == "shadow") {
                return Band.SHADOW
            }
            val n = if (p != null && !p.isString) p.intOrNull else null
            // The literal text must be exactly "1", so 1.0 or 1e0 is refused even where it parses
            // to 1.
            if (n == 1 && p!!.content == "1") {
                return Band.ONE
            }
            if (n == 3 && p!!.content == "3") {
                return Band.THREE
            }
            throw IllegalArgumentException(
                "bands: $ruleId has band $el (want 1, 3 or \"shadow\")",
            )
        }

        /** "shadow" or "live"; anything else = OFF. */
        private fun modelMode(el: JsonElement): ModelMode = when (
            (el as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
        ) {
            "shadow" -> ModelMode.SHADOW
            "live" -> ModelMode.LIVE
            else -> ModelMode.OFF
        }

        /** A positive integer that is not a string; fractions are rejected, never truncated. */
        private fun positive(e: JsonElement, what: String): Long {
            // longOrNull gives null for fractions and for strings, and the check below also
            // rejects zero and negative numbers.
            val n = (e as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            if (n == null || n <= 0L) {
                throw IllegalArgumentException("$what: expected a positive integer, got $e")
            }
            return n
        }

        private fun only(o: JsonObject, allowed: Set<String>, what: String) {
            // The key-set difference lists every extra field, so one error names them all.
            val unknown = o.keys - allowed
            if (unknown.isNotEmpty()) {
                throw IllegalArgumentException("$what: unknown field(s) ${unknown.joinToString(", ")}")
            }
        }

        /**
         * The message names only the key and not its section, so "missing key id" does not say
         * which entry is missing it.
         */
        private fun JsonObject.req(key: String): JsonElement =
            this[key] ?: throw IllegalArgumentException("missing key $key")

        private fun obj(e: JsonElement, what: String): JsonObject =
            e as? JsonObject ?: throw IllegalArgumentException("$what: expected an object")

        private fun array(e: JsonElement, what: String): JsonArray =
            e as? JsonArray ?: throw IllegalArgumentException("$what: expected an array")

        /**
         * Returns the string's content with no trimming or length check; callers apply any limits.
         */
        private fun str(e: JsonElement, what: String): String {
            val p = e as? JsonPrimitive
            if (p == null || !p.isString) {
                throw IllegalArgumentException("$what: expected a string")
            }
            return p.content
        }

        /**
         * The anchors and the escaped dot require the whole string to match, as in the form
         * digits-digits-digits.N.
         */
        private val VERSION = Regex("^\\d{4}-\\d{2}-\\d{2}\\.\\d+$")
        private val COUNTRY = Regex("^[A-Z]{2}$")
        /**
         * Lang codes are matched exactly and are case-sensitive.
         */
        private val LANGS = setOf("en", "nl", "de", "fr", "es", "it", "pt", "pl", "tr", "ar", "uk", "ro", "cs")
        /**
         * These are the only feature names an "f:" atom may use.
         */
        private val FEATURES = setOf("noLink", "verifiedSenderId")
    }
}
