package com.pritevo.app.companion

import android.content.Context
import android.content.SharedPreferences

/**
 * PersonalityLearner: lightweight local learning from conversation patterns.
 * Extracts phrases, topics, and preferences, stores locally only.
 */
class PersonalityLearner(private val context: Context) {

    private val prefs = context.getSharedPreferences("personality", Context.MODE_PRIVATE)

    /**
     * Record a conversation turn for future learning.
     */
    fun recordInteraction(userMessage: String, companionReply: String) {
        val lowerMsg = userMessage.lowercase()

        // Learn "niet zo goed" expressions; checked first because they also contain "goed"
        if (lowerMsg.contains("niet zo goed") || lowerMsg.contains("slecht")) {
            recordPhrase("not_good")
        } else if (lowerMsg.contains("prima") || lowerMsg.contains("goed") || lowerMsg.contains("prima")) {
            // Learn "prima" expressions
            recordPhrase("prima")
        }

        // Record topic clusters
        val topics = extractTopics(userMessage)
        topics.forEach { recordTopic(it) }
    }

    /**
     * Extract topic keywords from a message.
     */
    private fun extractTopics(message: String): List<String> {
        val keywords = listOf(
            "grandchild" to "grandchildren",
            "klid|kid|zoon|dochter" to "family",
            "garden|tuin|bloem" to "gardening",
            "cook|kook|recept" to "cooking",
            "doctor|arts|pijn|pain" to "health",
            "walk|loop|stap" to "activity",
            "sleep|slaap|bed" to "sleep"
        )
        val lower = message.lowercase()
        // Each pattern is an alternation matched anywhere in the lowercased text, so substrings
        // inside longer words count too. One message can hit several topics, but each topic at
        // most once.
        return keywords.map { (regex, topic) ->
            if (Regex(regex).containsMatchIn(lower)) topic else null
        }.filterNotNull()
    }

    private fun recordPhrase(phrase: String) {
        val count = prefs.getInt("phrase_$phrase", 0)
        // apply updates memory at once and writes to disk later, so the next getInt already sees
        // the new count.
        prefs.edit().putInt("phrase_$phrase", count + 1).apply()
    }

    private fun recordTopic(topic: String) {
        val count = prefs.getInt("topic_$topic", 0)
        prefs.edit().putInt("topic_$topic", count + 1).apply()
    }

    /**
     * Get the most-used phrase, or null if none has been recorded.
     */
    fun getMostCommonPhrase(): String? {
        val phrases = listOf("prima", "goed", "not_good", "mwah")
        // On a tie, maxByOrNull keeps the earliest entry in this list. takeIf turns an all-zero
        // result into null, so a phrase is returned only after it has been recorded at least once.
        return phrases.maxByOrNull { prefs.getInt("phrase_$it", 0) }
            ?.takeIf { prefs.getInt("phrase_$it", 0) > 0 }
    }

    /**
     * Get top-K extracted topics from conversation.
     */
    fun getTopTopics(limit: Int = 3): List<String> {
        val allTopics = listOf(
            "grandchildren", "family", "gardening", "cooking", "health", "activity", "sleep"
        )
        return allTopics
            .map { topic ->
                topic to prefs.getInt("topic_$topic", 0)
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    /**
     * Build a personality profile from learned patterns.
     */
    fun loadProfile(): PersonalityProfile {
        // Family details, keeping only non-blank entries
        val familyDetails = mutableMapOf<String, String>().apply {
            prefs.getString("family_partner", null)?.takeIf { it.isNotBlank() }?.let { put("partner", it) }
            prefs.getString("family_grandson", null)?.takeIf { it.isNotBlank() }?.let { put("grandson", it) }
            prefs.getString("family_granddaughter", null)?.takeIf { it.isNotBlank() }?.let { put("granddaughter", it) }
        }

        return PersonalityProfile(
            favoritePhrase = getMostCommonPhrase(),
            topics = getTopTopics(3),
            familyDetails = familyDetails,
            ageBand = ageBand()
        )
    }

    /**
     * Store user facts (grandchildren, preferences, etc.).
     */
    fun learn(key: String, value: String) {
        prefs.edit().putString("mem_$key", value).apply()
    }

    /**
     * Retrieve a stored user fact.
     */
    fun getLearned(key: String): String? {
        return prefs.getString("mem_$key", null)
    }

    /**
     * Stored user facts (keys with the mem_ prefix stripped), sorted by key.
     */
    fun learnedFacts(limit: Int = 12): Map<String, String> {
        // prefs.all can also hold non-String values, which the filter skips along with blank
        // strings. Sorting happens before take, so limit keeps the alphabetically first keys.
        return prefs.all
            .filter { it.key.startsWith("mem_") && it.value is String && (it.value as String).isNotBlank() }
            .map { it.key.removePrefix("mem_") to (it.value as String) }
            .sortedBy { it.first }
            .take(limit)
            .toMap()
    }

    /**
     * Get age/ageband from onboarding.
     */
    fun ageBand(): String? {
        // This is a different preferences file from the learning store. The result is null until
        // onboarding writes age_label.
        val p = context.getSharedPreferences("personality_onboarding", Context.MODE_PRIVATE)
        return p.getString("age_label", null)
    }

    /**
     * Generate a personalized response based on learned patterns.
     */
    fun generatePersonalizedResponse(baseTemplate: String, profile: PersonalityProfile): String {
        // Until some topic count is above zero, the template is returned unchanged.
        val topTopic = getTopTopics(1).firstOrNull() ?: return baseTemplate
        
        // mutableMapOf keeps insertion order, so the first value is the partner if present, then
        // the grandson, then the granddaughter.
        val familyName = profile.familyDetails.values.firstOrNull() ?: "your family"
        
        return when (topTopic) {
            "grandchildren" -> "Hoe gaat het met $familyName?"
            "cooking" -> "Ga je vandaag nog koken?"
            "gardening" -> "Heb je nog tijd gehad voor de tuin vandaag?"
            else -> baseTemplate
        }
    }
}
