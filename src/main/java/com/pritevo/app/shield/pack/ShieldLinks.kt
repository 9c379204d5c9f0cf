package com.pritevo.app.shield.pack

/**
 * Haalt links uit een tekst: eerst links met een schema of `www.`, daarna ongeschemde domeinen
 * waarvan de TLD in de regels staat.
 */
object ShieldLinks {
    const val MAX_LINKS = 8
    const val MAX_SCAN = 8000

    private val TRIM = ".,;:!?)]}'\""

    // Expliciet schema of `www.` - alles met een schema blijft, ongeacht TLD.
    private val SCHEME = RegexCompat.compileCaseSensitive("(?:https?://|www\\.)[^\\s<>\"]+")

    // Ongeschemd domein; groep 1 is de TLD.
    private val BARE = RegexCompat.compileCaseSensitive(
        "(?<![\\p{L}\\p{N}_@.\\-/:])" +
            "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+([a-z]{2,24})" +
            "(?![\\p{L}\\p{N}_@\\-])" +
            "(?::[0-9]{1,5})?" +
            "(?:/[^\\s<>\"]*)?"
    )

    internal val COMMON_TLDS: Set<String> = (
        "com net org info biz eu io co app me tv cc ly gl gd to ws link click online site shop " +
            "store top xyz nl be de at ch fr it es pt pl cz sk tr uk gb us ie lu dk se no fi is " +
            "ru ua ro hu gr bg hr si rs ba lt lv ee md al mk mt cy br mx ar cl in cn jp kr au ca " +
            "nz za ae sa il ng ke ma eg"
        ).split(' ').toSet()

    /**
     * Schemalinks eerst, dan ongeschemde domeinen - een domein dat binnen een schemalink begint
     * telt niet nog een keer. Resultaat in tekstvolgorde, zonder dubbelen, hoogstens [MAX_LINKS].
     */
    fun linksIn(text: String, rules: ShieldRules): List<String> {
        // Text past MAX_SCAN is never scanned. A link that crosses the cut is returned truncated,
        // which caps regex work on long input.
        val src = if (text.length > MAX_SCAN) text.substring(0, MAX_SCAN) else text

        // Alleen ASCII-letters naar kleine letters, zodat de offsets gelijk blijven aan die van `src`.
        val low = asciiLower(src)

        val found = ArrayList<Pair<Int, String>>()
        val covered = ArrayList<IntRange>()
        val scheme = SCHEME.matcher(low)
        while (scheme.find()) {
            val hit = src.substring(scheme.start(), scheme.end())
                .trimEnd { it in TRIM }
            if (hit.isEmpty()) continue

            covered.add(scheme.start() until scheme.end())
            found.add(scheme.start() to if (low.startsWith("www.", scheme.start())) "https://$hit" else hit)
        }
        val bare = BARE.matcher(low)
        while (bare.find()) {
            val start = bare.start()
            if (covered.any { start <= it.last && it.first <= start }) continue

            val tld = bare.group(1)
            if (!rules.linkTlds.contains(tld)) continue

            // Een TLD geschreven als "Org" (hoofdletter, daarna kleine letters) is eerder het
            // begin van een zin dan een domein.
            val original = src.substring(bare.start(1), bare.end(1))
            // "Hello.Org" is skipped, but "hello.ORG" and "hello.org" still count.
            if (original[0] in 'A'..'Z' && original.substring(1).all { it in 'a'..'z' }) continue

            val hit = src.substring(start, bare.end()).trimEnd { it in TRIM }
            found.add(start to "https://$hit")
        }

        // Beide passes samenvoegen in tekstvolgorde.
        found.sortBy { it.first }

        // The list is deduplicated before it is capped, so up to MAX_LINKS distinct links survive.
        // The earliest occurrence wins.
        return found.map { it.second }.distinct().take(MAX_LINKS)
    }

    private fun asciiLower(s: String): String {
        val c = s.toCharArray()
        for (i in c.indices) {
            if (c[i] in 'A'..'Z') {
                // Adding 32 maps 'A'..'Z' onto 'a'..'z' one char for one char, so every index in
                // the result matches the same index in `src`.
                c[i] = c[i] + 32
            }
        }
        return String(c)
    }
}
