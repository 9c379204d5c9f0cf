package com.pritevo.app.proactive

/**
 * Pure planning-rekenkunde voor proactieve drinkbeurten: hoeveel drinkbeurten
 * per dag, en wanneer. Maaltijden zijn de gegeven beurten; extra drinkbeurten
 * landen gelijkmatig verspreid in de gaps tussen de maaltijden.
 */
object DrinkMoments {
    /** Aantal drinkbeurten dat de maaltijden al dekken. */
    const val COVERED_BY_MEALS = 2

    /** Zoveel minuten na een drinkmoment volgt de check. */
    const val CHECK_DELAY_MINUTES = 30

    private val COUNT_PATTERNS = listOf(
        Regex("(\\d+)\\s*[x×]"),
        Regex("(\\d+)\\s*(?:keer|maal|kopjes|kopje|glazen|glas)")
    )

    private val WORD_COUNTS = mapOf(
        "een" to 1, "één" to 1, "twee" to 2, "drie" to 3, "vier" to 4,
        "vijf" to 5, "zes" to 6, "zeven" to 7, "acht" to 8
    )

    /** Leest uit vrije tekst ("5 x per dag") hoeveel drinkbeurten per dag. */
    fun parseDrinksPerDay(text: String?): Int? {
        val t = text?.lowercase()?.trim() ?: return null
        if (t.isBlank()) return null
        // Digit patterns are tried before number words.
        for (pattern in COUNT_PATTERNS) {
            pattern.find(t)?.groupValues?.get(1)?.toIntOrNull()?.let {
                // Digit counts are clamped: "20 glazen" gives 12 and "0 x" gives 1.
                return it.coerceIn(1, 12)
            }
        }
        // Number words count only when followed by a unit or x, and they give at most 8 without
        // clamping.
        WORD_COUNTS.forEach { (word, n) ->
            if (Regex("\\b$word\\b\\s*(?:keer|maal|kopjes|kopje|glazen|glas|x)").containsMatchIn(t)) {
                return n
            }
        }
        return null
    }

    /**
     * De [drinksPerDay] - [COVERED_BY_MEALS] extra drinkmomenten, in minuten
     * na middernacht. Telkens eentje in de gap met de grootste ruimte per
     * moment; binnen elke gap gelijkmatige spreiding.
     */
    fun momentsFor(
        drinksPerDay: Int,
        breakfastMinute: Int,
        lunchMinute: Int,
        dinnerMinute: Int
    ): List<Int> {
        // Meals cover two drinks, so 5 per day gives 3 extra moments.
        val extra = (drinksPerDay - COVERED_BY_MEALS).coerceAtLeast(0)
        if (extra == 0) return emptyList()
        val gaps = listOf(breakfastMinute to lunchMinute, lunchMinute to dinnerMinute)
            .filter { it.second > it.first }
        if (gaps.isEmpty()) return emptyList()
        val counts = IntArray(gaps.size)
        repeat(extra) {
            // Each extra moment goes to the gap with the widest spacing if it got one more. Ties
            // go to the earlier gap. With meals at 480, 720 and 1080 and 3 extra moments, the
            // counts become [1, 2].
            val best = gaps.indices.maxByOrNull { g ->
                (gaps[g].second - gaps[g].first).toDouble() / (counts[g] + 1)
            } ?: 0
            counts[best]++
        }
        return buildList {
            gaps.forEachIndexed { g, (start, end) ->
                for (i in 1..counts[g]) add(start + (end - start) * i / (counts[g] + 1))
            }
        }.sorted()
    }

    /** Checkmomenten: elk drinkmoment, verschoven met [CHECK_DELAY_MINUTES]. */
    fun checkMinutesFor(
        drinksPerDay: Int,
        breakfastMinute: Int,
        lunchMinute: Int,
        dinnerMinute: Int
    ): List<Int> = momentsFor(drinksPerDay, breakfastMinute, lunchMinute, dinnerMinute)
        .map { it + CHECK_DELAY_MINUTES }
}
