/*
 * Builds meal-check trigger candidates for breakfast, lunch and dinner in Dutch or English, either
 * as a forward question (has the meal happened yet) or as a retrospective one (how it went).
 * candidateFor and retrospectiveCandidateFor pick a phrase list by meal name and language and take
 * one phrase through pickPhrase with the caller's seed. Each then wraps that phrase in a pending
 * P3 TriggerCandidate under the wellbeing-questions consent scope. buildContext condenses a
 * nutrition JSON into a small per-meal context JSON, and templateWithContext reads back the "meal"
 * and "typical" keys that buildContext writes. The twelve phrase lists are read-only and shared by
 * all four methods.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.profile.readString
import kotlinx.serialization.json.put

/**
 * Stelt proactieve maaltijd-check vragen op voor ontbijt, lunch en avondeten.
 */
object MealCheckTriggerSource {

    /**
     * Builds the forward question for one meal due at scheduledAt. The id joins mealName and
     * scheduledAt, so "lunch" at 1000 gives "meal_check_lunch_1000". Repeating a call with the
     * same pair gives the same id but a fresh createdAt. The one chosen question fills both the
     * spoken and the visual message, and the title is the only other field that depends on lang.
     */
    fun candidateFor(mealName: String, scheduledAt: Long, phraseSeed: Int, lang: String = HostLanguage.current): TriggerCandidate {
        // "breakfast" and "dinner" get their own phrases. Every other name falls through to the
        // lunch phrases.
        val phrases = when (mealName) {
            "breakfast" -> HostLanguage.pick(BREAKFAST_VARIATIONS, BREAKFAST_VARIATIONS_EN, lang)
            "dinner"    -> HostLanguage.pick(DINNER_VARIATIONS, DINNER_VARIATIONS_EN, lang)
            else        -> HostLanguage.pick(LUNCH_VARIATIONS, LUNCH_VARIATIONS_EN, lang)
        }
        // The seed goes to pickPhrase unchanged; this method does not check its sign or size.
        val question = pickPhrase(phrases, phraseSeed)
        // Every meal check gets priority P3, requiresExactTiming false and status PENDING.
        // scheduledAt is copied as given, with no comparison against the current time.
        return TriggerCandidate(
            id              = "meal_check_${mealName}_$scheduledAt",
            category   = ConsentScope.WELLBEING_QUESTIONS,
            sourceType      = TriggerSourceType.MEAL_CHECK,
            sourceReferenceId        = mealName,
            title           = HostLanguage.pick("Maaltijdcheck", "Meal check", lang),
            spokenMessage     = question,
            visualMessage    = question,
            scheduledAt   = scheduledAt,
            priority        = Priority.P3,
            requiresExactTiming = false,
            status          = TriggerStatus.PENDING,
            createdAt     = System.currentTimeMillis(),
        )
    }

    /** Retrospectieve vraag over een maaltijd. */
    fun retrospectiveCandidateFor(mealName: String, scheduledAt: Long, phraseSeed: Int, lang: String = HostLanguage.current): TriggerCandidate {
        // Same dispatch as candidateFor, but over the retrospective lists. Any name other than
        // "breakfast" or "dinner", including an empty or misspelled one, gets the lunch
        // retrospectives.
        val phrases = when (mealName) {
            "breakfast" -> HostLanguage.pick(BREAKFAST_RETROSPECTIVE, BREAKFAST_RETROSPECTIVE_EN, lang)
            "dinner"    -> HostLanguage.pick(DINNER_RETROSPECTIVE, DINNER_RETROSPECTIVE_EN, lang)
            else        -> HostLanguage.pick(LUNCH_RETROSPECTIVE, LUNCH_RETROSPECTIVE_EN, lang)
        }
        val question = pickPhrase(phrases, phraseSeed)
        // The "retro_" infix keeps this id apart from candidateFor's id for the same meal and
        // time: "dinner" at 1000 gives "meal_check_retro_dinner_1000" against
        // "meal_check_dinner_1000". Both candidates still share sourceType MEAL_CHECK and the bare
        // meal name as sourceReferenceId, so those two fields alone cannot tell them apart.
        return TriggerCandidate(
            id              = "meal_check_retro_${mealName}_$scheduledAt",
            category   = ConsentScope.WELLBEING_QUESTIONS,
            sourceType      = TriggerSourceType.MEAL_CHECK,
            sourceReferenceId        = mealName,
            title           = HostLanguage.pick("Maaltijdcheck", "Meal check", lang),
            spokenMessage     = question,
            visualMessage    = question,
            scheduledAt   = scheduledAt,
            priority        = Priority.P3,
            requiresExactTiming = false,
            status          = TriggerStatus.PENDING,
            createdAt     = System.currentTimeMillis(),
        )
    }

    /**
     * Bouwt een context-JSON voor de maaltijd uit de voedingsgegevens.
     * Geeft null als er geen relevante maaltijdcontext bekend is.
     */
    fun buildContext(mealName: String, nutritionJson: String?): String? {
        // A missing nutrition record yields no context at all rather than an object holding only
        // the meal name.
        if (nutritionJson == null) return null
        // Unlike the phrase choice in the candidate methods, this match has no lunch fallback. An
        // unknown meal name makes buildContext itself return null here, before any JSON is read.
        val typicalKey = when (mealName) {
            "breakfast" -> "breakfast_typical"
            "dinner"    -> "dinner_typical"
            "lunch"     -> "lunch_typical"
            else        -> return null
        }
        // Only the "typical" lookup depends on mealName. Here the meal-specific key such as
        // "lunch_typical" is read, but it is written out under the generic key "typical".
        val typical  = readString(nutritionJson, typicalKey)
        // dislikes and favorite_foods are read under the same keys whatever meal is asked for.
        val dislikes = readString(nutritionJson, "dislikes")
        val favs     = readString(nutritionJson, "favorite_foods")
        // A context is produced as soon as any one of the three values is present. For example,
        // "lunch" with only dislikes set yields an object holding meal and dislikes but no
        // typical, which templateWithContext then treats as having no context.
        if (typical == null && dislikes == null && favs == null) return null
        // Values that are null are left out rather than written as JSON null. The meal key is
        // always written and always holds one of the three names that passed the match above.
        // Example: "breakfast" with breakfast_typical "porridge" and nothing else gives
        // {"meal":"breakfast","typical":"porridge"}.
        return kotlinx.serialization.json.buildJsonObject {
            put("meal", mealName)
            if (typical  != null) put("typical",        typical)
            if (dislikes != null) put("dislikes",        dislikes)
            if (favs     != null) put("favorite_foods",  favs)
        }.toString()
    }

    /**
     * Kiest een retrospectieve vraag voor de maaltijd uit de context, of null als context ontbreekt.
     */
    fun templateWithContext(contextJson: String?, phraseSeed: Int, lang: String = HostLanguage.current): String? {
        // A null context, as buildContext returns for missing nutrition data, an unknown meal or
        // no usable values, yields no template.
        if (contextJson == null) return null
        // The typical value must be present but is not used further. A context that holds only
        // dislikes or favorite_foods still gives null here.
        readString(contextJson, "typical") ?: return null
        // meal is null if the JSON lacks the key. Null and any unknown name both fall into the
        // else branch and get the lunch retrospectives.
        val meal    = readString(contextJson, "meal")
        val templates = when (meal) {
            "breakfast" -> HostLanguage.pick(BREAKFAST_RETROSPECTIVE, BREAKFAST_RETROSPECTIVE_EN, lang)
            "dinner"    -> HostLanguage.pick(DINNER_RETROSPECTIVE, DINNER_RETROSPECTIVE_EN, lang)
            else        -> HostLanguage.pick(LUNCH_RETROSPECTIVE, LUNCH_RETROSPECTIVE_EN, lang)
        }
        // The result is one of the fixed retrospective questions. Nothing from the context except
        // meal affects which list it comes from, and no context value is inserted into the text.
        return pickPhrase(templates, phraseSeed)
    }

    /**
     * Dutch forward breakfast questions, 14 entries. BREAKFAST_VARIATIONS_EN holds their English
     * counterparts at the same positions, so a change at one position belongs at the same position
     * in the other list.
     */
    internal val BREAKFAST_VARIATIONS = listOf(
        "Heb je vanmorgen al ontbeten?",
        "Heb je al iets lekkers gegeten vanmorgen?",
        "Smaakte het ontbijt een beetje?",
        "Ben je al aan het ontbijt toegekomen?",
        "Heb je vanmorgen al wat gegeten?",
        "Is het ontbijt al gelukt vandaag?",
        "Heb je al een boterhammetje gehad?",
        "Stond het ontbijt al klaar vanmorgen?",
        "Heb je vanmorgen lekker gegeten?",
        "Was het ontbijt genoeg vanmorgen?",
        "Heb je al iets in je maag vanmorgen?",
        "Ben je al begonnen met eten vandaag?",
        "Heeft het ontbijt gesmaakt?",
        "Heb je vanmorgen niet overgeslagen met eten?",
    )

    /**
     * Also used for any meal other than breakfast and dinner in candidateFor. Holds 14 entries, as
     * does LUNCH_VARIATIONS_EN.
     */
    internal val LUNCH_VARIATIONS = listOf(
        "Heb je al geluncht vandaag?",
        "Heb je tussen de middag al iets gegeten?",
        "Smaakte de lunch?",
        "Ben je al aan eten toegekomen vanmiddag?",
        "Heb je al wat gegeten vanmiddag?",
        "Is de lunch al gelukt?",
        "Heb je al een broodje gehad vandaag?",
        "Stond de lunch al klaar?",
        "Heb je lekker geluncht?",
        "Was de lunch genoeg vandaag?",
        "Heb je al iets in je maag vanmiddag?",
        "Ben je al aan de lunch begonnen?",
        "Heeft de lunch gesmaakt?",
        "Heb je vanmiddag niet overgeslagen met eten?",
    )

    /**
     * Used for dinner in candidateFor. Holds 14 entries, as does DINNER_VARIATIONS_EN.
     */
    internal val DINNER_VARIATIONS = listOf(
        "Heb je vanavond al gegeten?",
        "Heb je al iets lekkers gegeten vanavond?",
        "Smaakte het avondeten?",
        "Ben je al aan het avondeten toegekomen?",
        "Heb je vanavond al wat gegeten?",
        "Is het avondeten al gelukt?",
        "Heb je al een warme maaltijd gehad vandaag?",
        "Stond het avondeten al klaar?",
        "Heb je lekker gegeten vanavond?",
        "Was het avondeten genoeg vandaag?",
        "Heb je al iets in je maag vanavond?",
        "Ben je al aan het avondeten begonnen?",
        "Heeft het avondeten gesmaakt?",
        "Heb je vanavond niet overgeslagen met eten?",
    )

    /**
     * Dutch breakfast retrospectives, 14 entries, read by both retrospectiveCandidateFor and
     * templateWithContext. They are aligned by position with BREAKFAST_RETROSPECTIVE_EN.
     */
    internal val BREAKFAST_RETROSPECTIVE = listOf(
        "Heeft het ontbijt gesmaakt vanmorgen?",
        "Heb je lekker ontbeten? Wat had je?",
        "Heeft het ontbijt goed gesmaakt?",
        "Was het ontbijt lekker vanmorgen?",
        "Hoe was je ontbijt? Had je genoeg?",
        "Smaakte het ontbijt een beetje vanmorgen?",
        "Was het ontbijt naar je zin?",
        "Heeft het ontbijt je goed gedaan?",
        "Hoe was het ontbijt? Genoeg gehad?",
        "Had je een lekker ontbijtje vanmorgen?",
        "Ging het ontbijt goed vanmorgen?",
        "Heb je lekker gegeten vanmorgen?",
        "Hoe smaakte het ontbijt?",
        "Heb je genoeg gegeten vanmorgen?",
    )

    /**
     * Dutch dinner retrospectives, 14 entries, aligned by position with DINNER_RETROSPECTIVE_EN.
     */
    internal val DINNER_RETROSPECTIVE = listOf(
        "Heeft het avondeten gesmaakt?",
        "Heb je lekker gegeten vanavond?",
        "Hoe was het eten vanavond? Genoeg gehad?",
        "Smaakte het avondeten een beetje?",
        "Was het eten lekker vanavond?",
        "Heeft de warme maaltijd gesmaakt?",
        "Hoe smaakte het eten vanavond?",
        "Had je een lekkere maaltijd vanavond?",
        "Was het avondeten naar je zin?",
        "Heb je genoeg gegeten vanavond?",
        "Ging het eten goed vanavond?",
        "Heeft het eten je goed gedaan?",
        "Was de maaltijd lekker vanavond?",
        "Hoe was het avondeten? Lekker gehad?",
    )

    /**
     * Dutch lunch retrospectives, 14 entries. They also serve as the fallback for any other or
     * missing meal name in both retrospective methods.
     */
    internal val LUNCH_RETROSPECTIVE = listOf(
        "Heeft de lunch gesmaakt? Wat heb je gegeten?",
        "Heb je lekker geluncht vanmiddag?",
        "Smaakte het eten vanmiddag?",
        "Hoe was de lunch? Had je genoeg?",
        "Was de lunch lekker vandaag?",
        "Heeft de lunch goed gesmaakt?",
        "Hoe smaakte het broodje vanmiddag?",
        "Was het eten vanmiddag naar je zin?",
        "Had je een lekkere lunch vandaag?",
        "Ging de lunch goed vanmiddag?",
        "Heb je lekker gegeten vanmiddag?",
        "Hoe was het eten? Genoeg gehad?",
        "Heeft het eten vanmiddag gesmaakt?",
        "Had je genoeg bij de lunch?",
    )

    /**
     * English forward breakfast questions, 14 entries, chosen instead of BREAKFAST_VARIATIONS
     * according to lang.
     */
    internal val BREAKFAST_VARIATIONS_EN = listOf(
        "Have you had breakfast yet this morning?",
        "Have you had something nice to eat this morning?",
        "Did you enjoy your breakfast?",
        "Have you got round to breakfast yet?",
        "Have you had something to eat this morning?",
        "Did breakfast work out today?",
        "Have you had a bit of toast yet?",
        "Was breakfast ready this morning?",
        "Did you have a nice meal this morning?",
        "Was breakfast enough this morning?",
        "Have you got something in your tummy this morning?",
        "Have you started eating yet today?",
        "Did you enjoy your breakfast?",
        "You did not skip eating this morning, did you?",
    )

    /**
     * English forward lunch questions, 14 entries. Like the Dutch list, they also cover any meal
     * name other than breakfast and dinner in candidateFor.
     */
    internal val LUNCH_VARIATIONS_EN = listOf(
        "Have you had lunch yet today?",
        "Have you had something to eat at midday?",
        "Did you enjoy your lunch?",
        "Have you got round to eating this afternoon?",
        "Have you had something to eat this afternoon?",
        "Did lunch work out yet?",
        "Have you had a sandwich yet today?",
        "Was lunch ready yet?",
        "Did you have a nice lunch?",
        "Was lunch enough today?",
        "Have you got something in your tummy this afternoon?",
        "Have you started on lunch yet?",
        "Did you enjoy your lunch?",
        "You did not skip eating this afternoon, did you?",
    )

    /**
     * English forward dinner questions, 14 entries, matching DINNER_VARIATIONS position by
     * position.
     */
    internal val DINNER_VARIATIONS_EN = listOf(
        "Have you had dinner yet this evening?",
        "Have you had something nice to eat this evening?",
        "Did you enjoy your dinner?",
        "Have you got round to dinner yet?",
        "Have you had something to eat this evening?",
        "Did dinner work out yet?",
        "Have you had a hot meal yet today?",
        "Was dinner ready yet?",
        "Did you have a nice meal this evening?",
        "Was dinner enough today?",
        "Have you got something in your tummy this evening?",
        "Have you started on dinner yet?",
        "Did you enjoy your dinner?",
        "You did not skip eating this evening, did you?",
    )

    /**
     * English breakfast retrospectives, 14 entries, matching BREAKFAST_RETROSPECTIVE position by
     * position.
     */
    internal val BREAKFAST_RETROSPECTIVE_EN = listOf(
        "Did you enjoy your breakfast this morning?",
        "Did you have a nice breakfast? What did you have?",
        "Did you enjoy your breakfast?",
        "Was breakfast nice this morning?",
        "How was your breakfast? Did you have enough?",
        "Did you enjoy your breakfast this morning?",
        "Was breakfast to your liking?",
        "Did breakfast do you good?",
        "How was breakfast? Did you have enough?",
        "Did you have a nice little breakfast this morning?",
        "Did breakfast go well this morning?",
        "Did you eat well this morning?",
        "How did breakfast taste?",
        "Did you have enough to eat this morning?",
    )

    /**
     * English dinner retrospectives, 14 entries, matching DINNER_RETROSPECTIVE position by
     * position.
     */
    internal val DINNER_RETROSPECTIVE_EN = listOf(
        "Did you enjoy your dinner?",
        "Did you eat well this evening?",
        "How was the food this evening? Did you have enough?",
        "Did you enjoy your dinner?",
        "Was the food nice this evening?",
        "Did you enjoy your hot meal?",
        "How did the food taste this evening?",
        "Did you have a lovely meal this evening?",
        "Was dinner to your liking?",
        "Did you have enough to eat this evening?",
        "Did the meal go well this evening?",
        "Did the food do you good?",
        "Was the meal nice this evening?",
        "How was dinner? Did you enjoy it?",
    )

    /**
     * English lunch retrospectives, 14 entries. They are also the English fallback for any other
     * or missing meal name in both retrospective methods.
     */
    internal val LUNCH_RETROSPECTIVE_EN = listOf(
        "Did you enjoy your lunch? What did you have?",
        "Did you have a nice lunch this afternoon?",
        "Did you enjoy your food this afternoon?",
        "How was lunch? Did you have enough?",
        "Was lunch nice today?",
        "Did you enjoy your lunch?",
        "How did the sandwich taste this afternoon?",
        "Was the food this afternoon to your liking?",
        "Did you have a lovely lunch today?",
        "Did lunch go well this afternoon?",
        "Did you eat well this afternoon?",
        "How was the food? Did you have enough?",
        "Did you enjoy the food this afternoon?",
        "Did you have enough at lunch?",
    )
}
