/*
 * Room type converters that store enums by their name and interaction options as a JSON array
 * string. When reading back, unknown trigger source types and quiet window kinds fall back to
 * defaults, while the other enums throw on an unknown name.
 */
package com.pritevo.app.proactive

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ProactiveConverters {
    /**
     * ignoreUnknownKeys lets stored option JSON that carries extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @TypeConverter
    fun fromPriority(v: Priority): String = v.name

    @TypeConverter
    fun toPriority(v: String): Priority = Priority.valueOf(v)

    @TypeConverter
    fun fromTriggerStatus(v: TriggerStatus): String = v.name

    @TypeConverter
    fun toTriggerStatus(v: String): TriggerStatus = TriggerStatus.valueOf(v)

    @TypeConverter
    fun fromTriggerSourceType(v: TriggerSourceType): String = v.name

    /**
     * A stored name absent from TriggerSourceType becomes DAY_START instead of throwing.
     */
    @TypeConverter
    fun toTriggerSourceType(v: String): TriggerSourceType =
        runCatching { TriggerSourceType.valueOf(v) }.getOrDefault(TriggerSourceType.DAY_START)

    @TypeConverter
    fun fromQuietWindowKind(v: QuietWindowKind): String = v.name

    @TypeConverter
    fun toQuietWindowKind(v: String): QuietWindowKind =
        runCatching { QuietWindowKind.valueOf(v) }.getOrDefault(QuietWindowKind.MEDICAL)

    @TypeConverter
    fun fromInteractionState(v: InteractionState): String = v.name

    @TypeConverter
    fun toInteractionState(v: String): InteractionState = InteractionState.valueOf(v)

    @TypeConverter
    fun fromInteractionOptions(v: List<InteractionOption>): String =
        json.encodeToString(ListSerializer(InteractionOption.serializer()), v)

    /**
     * A blank column decodes to an empty list rather than raising a parse error.
     */
    @TypeConverter
    fun toInteractionOptions(v: String): List<InteractionOption> =
        if (v.isBlank()) emptyList() else json.decodeFromString(ListSerializer(InteractionOption.serializer()), v)
}
