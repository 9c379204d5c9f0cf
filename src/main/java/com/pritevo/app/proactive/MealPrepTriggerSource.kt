/*
 * Builds the proactive prompt that comes before a meal. halfFor turns the meal and drink support
 * flags into a question kind, and a null result means there is nothing to ask. sentenceFor fills
 * one of three phrase variants, in Dutch or English, with the meal's label. buildContext gathers
 * optional profile JSON for that meal and that kind of question. candidateFor wraps the sentence
 * and the context into a pending TriggerCandidate, using the same text for speech and display.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.profile.readString
import kotlinx.serialization.json.put

object MealPrepTriggerSource {
    /**
     * The chosen Half decides which phrase list sentenceFor uses and which fields buildContext
     * includes.
     */
    enum class Half { EAT_AND_DRINK, EAT_ONLY, DRINK_ONLY }
    const val LEAD_MINUTES = 30L

    /**
     * The English labels equal their keys, so an unknown meal name only reaches the fallback in
     * sentenceFor.
     */
    private val MEAL_LABEL_EN = mapOf("breakfast" to "breakfast", "lunch" to "lunch", "dinner" to "dinner")

    private val MEAL_LABEL = mapOf(
        "breakfast" to "het ontbijt",
        "lunch" to "de lunch",
        "dinner" to "het avondeten",
    )

    // Drie varianten per soort vraag: dezelfde kern, andere zinsbouw.
    // {meal} en {Meal} worden vervangen door de naam van de maaltijd.
    internal val EAT_AND_DRINK = listOf(
        "Over een half uurtje is het tijd voor {meal}. Weet je al wat je wilt eten en drinken, en lukt het je om dat klaar te maken?",
        "{Meal} komt eraan. Zal ik meedenken over wat je eet en drinkt? En lukt het je zelf om het klaar te maken?",
        "Het is bijna tijd voor {meal}. Heb je al iets in gedachten om te eten en te drinken, en red je het zelf?",
    )
    /**
     * Each English list holds three sentences in the same order as its Dutch counterpart.
     */
    internal val EAT_AND_DRINK_EN = listOf(
        "In half an hour it is time for {meal}. Do you know what you would like to eat and drink, and can you manage to get it ready?",
        "{Meal} is coming up. Shall I help you think about what to eat and drink? And can you get it ready yourself?",
        "It is almost time for {meal}. Have you got something in mind to eat and drink, and can you manage on your own?",
    )

    internal val EAT_ONLY = listOf(
        "Over een half uurtje is het tijd voor {meal}. Weet je al wat je wilt eten, en lukt het je om dat klaar te maken?",
        "{Meal} komt eraan. Zal ik meedenken over wat je eet? En lukt het je zelf om het klaar te maken?",
        "Het is bijna tijd voor {meal}. Heb je al iets in gedachten, en red je het zelf om het klaar te maken?",
    )
    internal val EAT_ONLY_EN = listOf(
        "In half an hour it is time for {meal}. Do you know what you would like to eat, and can you manage to get it ready?",
        "{Meal} is coming up. Shall I help you think about what to eat? And can you get it ready yourself?",
        "It is almost time for {meal}. Have you got something in mind, and can you manage to get it ready on your own?",
    )

    /**
     * Two of the three drink-only variants leave out the question about preparing, in line with
     * ask_can_prepare being false for this half.
     */
    internal val DRINK_ONLY = listOf(
        "Over een half uurtje is het tijd voor {meal}. Neem je er iets bij te drinken, en lukt dat zelf?",
        "{Meal} komt eraan. Zal ik meedenken over wat je erbij drinkt?",
        "Het is bijna tijd voor {meal}. Heb je al iets te drinken klaarstaan?",
    )
    internal val DRINK_ONLY_EN = listOf(
        "In half an hour it is time for {meal}. Will you have something to drink with it, and can you manage that yourself?",
        "{Meal} is coming up. Shall I help you think about what to drink with it?",
        "It is almost time for {meal}. Have you got a drink ready?",
    )

    /** Welke soort vraag past bij de vlaggen — null als geen van beide aan staat. */
    fun halfFor(mealSupport: Boolean, drinkSupport: Boolean): Half? = when {
        // Both flags must be tested first, or a true mealSupport would always yield EAT_ONLY.
        mealSupport && drinkSupport -> Half.EAT_AND_DRINK
        mealSupport -> Half.EAT_ONLY
        drinkSupport -> Half.DRINK_ONLY
        else -> null
    }

    /**
     * The language only selects between the Dutch and English lists, while phraseSeed selects a
     * variant inside the chosen list.
     */
    fun sentenceFor(mealName: String, half: Half, phraseSeed: Int, lang: String = HostLanguage.current): String {
        val variants = when (half) {
            Half.EAT_AND_DRINK -> HostLanguage.pick(EAT_AND_DRINK, EAT_AND_DRINK_EN, lang)
            Half.EAT_ONLY -> HostLanguage.pick(EAT_ONLY, EAT_ONLY_EN, lang)
            Half.DRINK_ONLY -> HostLanguage.pick(DRINK_ONLY, DRINK_ONLY_EN, lang)
        }
        // A meal name outside the maps falls back to a generic label, so "snack" becomes "het
        // eten" or "your meal".
        val raw = HostLanguage.pick(MEAL_LABEL[mealName] ?: "het eten", MEAL_LABEL_EN[mealName] ?: "your meal", lang)
        // "{Meal}" gets the label with its first letter capitalised, so "de lunch" yields "De
        // lunch komt eraan."
        return pickPhrase(variants, phraseSeed)
            .replace("{meal}", raw)
            .replace("{Meal}", raw.replaceFirstChar { it.uppercase() })
    }

    /**
     * Context-JSON met profielgegevens over deze maaltijd. Null bij een onbekende
     * maaltijd of als er geen gegevens zijn.
     */
    fun buildContext(
        mealName: String,
        nutritionJson: String?,
        hydrationJson: String?,
        half: Half,
    ): String? {
        // The return inside the when exits buildContext with null for any name other than the
        // three meals.
        val typicalKey = when (mealName) {
            "breakfast" -> "breakfast_typical"
            "lunch" -> "lunch_typical"
            "dinner" -> "dinner_typical"
            else -> return null
        }
        // A null JSON string leaves each field read from it null instead of failing.
        val typical = nutritionJson?.let { readString(it, typicalKey) }
        val dislikes = nutritionJson?.let { readString(it, "dislikes") }
        val favorites = nutritionJson?.let { readString(it, "favorite_foods") }
        val drinks = hydrationJson?.let { readString(it, "preferred_drinks") }

        // Zonder profielgegevens geen context.
        if (typical == null && dislikes == null && favorites == null && drinks == null) return null

        // The context always uses the Dutch label, such as "het avondeten" for dinner, whatever
        // the host language is.
        val mealLabel = MEAL_LABEL[mealName] ?: mealName
        val json = kotlinx.serialization.json.buildJsonObject {
            put("meal", mealLabel)
            put("moment", "vooraf")
            // This is true for EAT_AND_DRINK and EAT_ONLY and false only for DRINK_ONLY.
            put("ask_can_prepare", half != Half.DRINK_ONLY)
            if (typical != null) put("typical", typical)
            if (dislikes != null) put("dislikes", dislikes)
            if (favorites != null) put("favorite_foods", favorites)
            // Preferred drinks are dropped for EAT_ONLY even when hydration data is present.
            if (half != Half.EAT_ONLY && drinks != null) put("preferred_drinks", drinks)
        }
        return json.toString()
    }

    /**
     * The id is built from the meal and scheduledAt, so the same meal at the same time always
     * gives the same id. validUntil adds 2 * 60 * 60,000 = 7,200,000 ms, two hours after
     * scheduledAt.
     */
    fun candidateFor(mealName: String, scheduledAt: Long, phraseSeed: Int, half: Half, contextJson: String?, lang: String = HostLanguage.current): TriggerCandidate {
        val sentence = sentenceFor(mealName, half, phraseSeed, lang)
        return TriggerCandidate(
            id = "meal_prep_${mealName}_$scheduledAt",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.MEAL_PREP,
            sourceReferenceId = mealName,
            title = HostLanguage.pick("Straks eten", "Meal coming up", lang),
            spokenMessage = sentence,
            visualMessage = sentence,
            scheduledAt = scheduledAt,
            validUntil = scheduledAt + 2 * 60 * 60_000L,
            priority = Priority.P3,
            requiresExactTiming = false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
            contextJson = contextJson,
        )
    }
}
