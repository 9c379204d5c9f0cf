/*
 * Room type converters that store each host enum as its constant name and each TimeWindow list as
 * JSON text.
 */
package com.pritevo.app.host

import androidx.room.TypeConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class HostConverters {
    /**
     * Ignoring unknown keys lets stored JSON with fields that TimeWindow does not declare still
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Enums round-trip by name, so valueOf throws IllegalArgumentException for a stored string
     * that matches no constant, and renaming a constant stops older rows from reading back.
     */
    @TypeConverter fun fromFormality(v: Formality) = v.name
    @TypeConverter fun toFormality(v: String) = Formality.valueOf(v)
    @TypeConverter fun fromSpeechRate(v: SpeechRate) = v.name
    @TypeConverter fun toSpeechRate(v: String) = SpeechRate.valueOf(v)
    @TypeConverter fun fromResponseLength(v: ResponseLength) = v.name
    @TypeConverter fun toResponseLength(v: String) = ResponseLength.valueOf(v)
    @TypeConverter fun fromQuestionStyle(v: QuestionStyle) = v.name
    @TypeConverter fun toQuestionStyle(v: String) = QuestionStyle.valueOf(v)
    @TypeConverter fun fromConfirmationFrequency(v: ConfirmationFrequency) = v.name
    @TypeConverter fun toConfirmationFrequency(v: String) = ConfirmationFrequency.valueOf(v)
    @TypeConverter fun fromHumourPreference(v: HumourPreference) = v.name
    @TypeConverter fun toHumourPreference(v: String) = HumourPreference.valueOf(v)
    /**
     * This pair lets HostConsentEntry use its ConsentScope as the primary-key column.
     */
    @TypeConverter fun fromConsentScope(v: ConsentScope) = v.name
    @TypeConverter fun toConsentScope(v: String) = ConsentScope.valueOf(v)
    @TypeConverter fun fromConsentState(v: ConsentState) = v.name
    @TypeConverter fun toConsentState(v: String) = ConsentState.valueOf(v)
    /**
     * An empty list is written as "[]" rather than blank, and it decodes back to an empty list.
     */
    @TypeConverter fun fromTimeWindows(v: List<TimeWindow>) = json.encodeToString(v)
    // A blank column is read as no windows
    @TypeConverter fun toTimeWindows(v: String) = if (v.isBlank()) emptyList() else json.decodeFromString<List<TimeWindow>>(v)
}
