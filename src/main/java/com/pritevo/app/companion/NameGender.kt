package com.pritevo.app.companion

import com.pritevo.app.voice.VoiceGender
import java.text.Normalizer
import java.util.Locale

/**
 * Guesses the grammatical gender of a name, so a sentence about a contact can use the right
 * pronoun ("hij", "zij").
 *
 * Several checks are tried in a row, and a gender is only returned when it is sure:
 *
 *  1. If there is a title (Grandpa Piet, Aunt Anna) → that title wins.
 *  2. If the name is in one of the sets of unambiguously male or female names → use it.
 *     These sets must NEVER contain names that are actually unisex.
 *  3. Otherwise `null`, so no wrong gender is used.
 *
 * Names that are known to be unisex (Sam, Jo, Robin) always give `null`, so they do not get
 * a fixed grammatical gender.
 */
object NameGender {
    /** The gender of [name], or `null` when it is unknown or unisex. */
    fun guess(name: String): VoiceGender? {
        // Normalising the same way as the name sets means "José" becomes "jose" and "Jürgen"
        // becomes "jurgen", so set entries must be lowercase and without accents.
        val full = key(name)
        // A name that is blank after tidying has nothing to match, so no gender is given.
        if (full.isEmpty()) return null
        // The companion itself is called Narea.
        if (full == key("Narea")) return VoiceGender.WOMAN
        // The string is not empty here, so split always yields at least one token and first()
        // cannot fail.
        val tokens = full.split(' ')
        // Titles carry the gender, even for unknown first names.
        TITLES[tokens.first()]?.let { if (tokens.size > 1) return it }
        // Full first name, first token or a hyphenated part (Anna-Lena, Jan-Willem).
        val candidates = listOf(full, tokens.first(), full.substringBefore('-'))
        // Candidates go from most to least specific: "anna-lena" is tried whole first and then as
        // "anna", which gives WOMAN. A single-word title such as "oma" is not taken as a title and
        // usually ends at null.
        for (key in candidates) {
            // BOTH is checked before the gendered sets, so a name listed in both still comes out
            // neutral. A unisex hit also stops the loop: "sam jansen" returns null at "sam" and
            // never tries the later candidates.
            if (key in BOTH) return null // known unisex, so neutral is the right call.
            if (key in FEMALE) return VoiceGender.WOMAN
            if (key in MALE) return VoiceGender.MAN
        }
        // Names found in no set, such as unlisted first names or surnames alone, stay without a
        // gender.
        return null
    }

    /** Tidied, lowercased name with diacritics removed. */
    private fun key(name: String): String =
        Normalizer.normalize(CompanionIdentity.tidy(name).lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")

    /** Titles that carry the grammatical gender before a name. */
    private val TITLES = mapOf(
        "opa" to VoiceGender.MAN, "oma" to VoiceGender.WOMAN,
        "ome" to VoiceGender.MAN, "tante" to VoiceGender.WOMAN,
        "oom" to VoiceGender.MAN,
        "mevrouw" to VoiceGender.WOMAN, "meneer" to VoiceGender.MAN,
        "aunt" to VoiceGender.WOMAN, "auntie" to VoiceGender.WOMAN, "uncle" to VoiceGender.MAN,
        "grandma" to VoiceGender.WOMAN, "grandpa" to VoiceGender.MAN,
        "miss" to VoiceGender.WOMAN, "mister" to VoiceGender.MAN,
        "frau" to VoiceGender.WOMAN, "herr" to VoiceGender.MAN,
        "onkel" to VoiceGender.MAN,
        "abuelo" to VoiceGender.MAN, "abuela" to VoiceGender.WOMAN,
        "tia" to VoiceGender.WOMAN, "tio" to VoiceGender.MAN,
        "omi" to VoiceGender.WOMAN, "opi" to VoiceGender.MAN,
        "don" to VoiceGender.MAN, "dona" to VoiceGender.WOMAN,
    )

    /**
     * Known unisex names. This set is deliberately kept broad, so that a name rather gives
     * `null` than a wrong gender. A name that clearly carries a gender belongs in FEMALE/MALE.
     */
    private val BOTH = setOf(
        // same in NL and EN and other languages
        "sam", "kim", "robin", "alex", "charlie", "chris",
        "jo", "toni", "jean", "dominique", "sasha", "sascha", "nicola", "eden", "quinn",
        "jesse", "hennie", "lou", "luca", "andrea", "noa", "jamie", "taylor", "jordan",
        "ariel", "rene", "gerry", "frankie", "billie", "kai", "mika", "nikita", "ronnie",
        "bobbie",
    )

    /** Female names. Rule: only unambiguously female names, also ending on "a". */
    private val FEMALE = setOf(
        // Dutch / English
        "anna", "emma", "julia", "sophie", "sofie", "lotte", "eva", "sara", "sarah", "lisa",
        "anne", "marie", "maria", "mila", "tess", "fenna", "saar", "nina", "noor", "lieke",
        "femke", "ingrid", "truus", "mien", "riet", "annie", "joke", "els", "ria", "gerda",
        "wilma", "marja", "petra", "karin", "monique", "ellen", "linda", "sandra", "ilse",
        "iris", "roos", "fleur", "liv", "yara", "zoe", "olivia", "nora", "isa", "jet",
        "ans", "corrie", "tineke", "bep", "gre", "dineke", "margriet", "willemijn",
        "astrid", "hanna", "hannah", "lara", "elif", "fatima", "amira", "sanne", "anouk",
        "esther", "marieke", "mirjam", "marloes", "renske", "jolanda", "ineke", "agnes",
        "greet", "dora", "betty", "lien", "loes", "jannie", "trees", "mieke", "nel", "toos",
        "wies", "lies", "marga", "hilde", "elly", "mary", "elizabeth", "emily", "grace",
        "lucy", "alice", "jane", "kate", "sophia", "charlotte", "amelia", "ella", "chloe",
        "ruby", "rose", "margaret", "helen", "susan", "karen", "jennifer", "jessica",
        "victoria", "abigail", "lily", "evelyn", "isabella", "ava", "harper", "scarlett",
        "poppy", "daisy", "molly", "holly", "diana", "barbara", "dorothy", "patricia",
        "nancy", "betty", "joan", "judith", "ruth", "emily",
        // German
        "mia", "lena", "lea", "laura", "sabine", "monika", "ursula", "helga", "gisela",
        "brigitte", "renate", "heike", "claudia", "susanne", "katrin", "greta", "frieda",
        "ida", "clara", "klara", "luise", "elke", "gabi", "gabriele", "birgit", "anke",
        "silke", "jutta", "christa", "erika", "inge", "hildegard", "marlene", "lina",
        // Spanish / Romance
        "emilia", "carmen", "lucia", "sofia", "martina", "paula", "elena", "isabel",
        "ana", "marta", "cristina", "pilar", "rosa", "dolores", "teresa", "alba",
        "valeria", "daniela", "mercedes", "ines", "beatriz", "raquel", "nuria", "lola",
        "conchi", "consuelo", "esperanza", "inmaculada", "montserrat", "rocio", "silvia",
        "patricia", "veronica", "narea",
        // Other
        "nova", "luna", "stella", "aurora",
    )

    /** Male names. Rule: only unambiguously MALE and **non-unisex** names. */
    private val MALE = setOf(
        // Dutch / English
        "jan", "piet", "kees", "henk", "bram", "daan", "sem", "lucas", "luuk", "thomas",
        "tim", "lars", "ruben", "noah", "finn", "levi", "milan", "thijs", "max", "bas",
        "koen", "joost", "gert", "gerrit", "wim", "willem", "hans", "peter", "paul",
        "johan", "jaap", "klaas", "cor", "ton", "toon", "frans", "harry", "rob", "erik",
        "mark", "martijn", "sander", "jeroen", "dennis", "mohammed", "mohamed", "ahmed",
        "ali", "sven", "stijn", "teun", "jens", "gijs", "guus", "siem", "mees", "hugo",
        "otto", "arie", "dirk", "bert", "ben", "geert", "joop", "henk", "evert", "freek",
        "hidde", "job", "joris", "kevin", "niels", "pieter", "rik", "roel", "ruud",
        "wouter", "huub", "sjaak", "john", "james", "william", "george", "jack", "oliver",
        "charles", "david", "michael", "robert", "richard", "edward", "henry", "arthur",
        "oscar", "leo", "daniel", "matthew", "andrew", "joseph", "samuel", "benjamin",
        "alfie", "freddie", "archie", "theo", "harrison", "steven", "kenneth", "brian",
        "frank", "albert", "walter", "fred",
        // German
        "klaus", "wolfgang", "jurgen", "dieter", "gunter", "gunther", "gerhard", "helmut",
        "werner", "horst", "karl", "heinz", "uwe", "stefan", "andreas", "markus", "lukas",
        "leon", "felix", "jonas", "elias", "fritz", "kurt", "bernd", "manfred", "rolf",
        "rainer", "ulrich", "volker", "ernst", "hermann", "friedrich", "matthias",
        // Spanish / Romance
        "jose", "antonio", "manuel", "francisco", "juan", "javier", "carlos", "miguel",
        "pedro", "pablo", "alejandro", "jorge", "luis", "sergio", "rafael", "fernando",
        "diego", "mateo", "martin", "alvaro", "andres", "jesus", "ramon", "enrique",
        "alberto", "ignacio", "joaquin", "pepe", "paco", "santiago", "vicente",
    )
}
