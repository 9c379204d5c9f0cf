package com.pritevo.app.memory

/**
 * Keyed by journal domain, each entry pairing a journal field with a memory key. The field name
 * notes maps to a different key in each domain, so lookups must go through the domain first. Only
 * the list fields of hobbies, conversation_interests and activities pass true as the third
 * argument.
 */
private val DOMAIN_MAPPINGS: Map<String, List<FieldMapping>> = mapOf(
    "nutrition" to listOf(
        FieldMapping("favorite_foods", "likes_food"),
        FieldMapping("dislikes", "dislikes_food"),
        FieldMapping("dietary_notes", "dietary_notes"),
    ),
    "hydration" to listOf(
        FieldMapping("preferred_drinks", "preferred_drinks"),
        FieldMapping("coffee_habit", "coffee_habit"),
        FieldMapping("tea_habit", "tea_habit"),
    ),
    "hobbies" to listOf(FieldMapping("list", "hobby", true), FieldMapping("notes", "hobby_notes")),
    "conversation_interests" to listOf(
        FieldMapping("topics", "conversation_topic", true),
        FieldMapping("notes", "interest_notes"),
    ),
    "activities" to listOf(
        FieldMapping("weekly", "weekly_activity", true),
        FieldMapping("notes", "activity_notes"),
    ),
    "social" to listOf(
        FieldMapping("important_contacts", "important_contacts"),
        FieldMapping("lonely_periods", "lonely_periods"),
    ),
    "sleep" to listOf(
        FieldMapping("evening_routine", "evening_routine"),
        FieldMapping("final_drink", "final_drink"),
    ),
    "daily_rhythm" to listOf(
        FieldMapping("morning_routine", "morning_routine"),
        FieldMapping("weekend_notes", "weekend_notes"),
    ),
    "avoidances" to listOf(
        FieldMapping("topics_to_avoid", "avoids_topic"),
        FieldMapping("activities_to_avoid", "avoids_activity"),
    ),
)
