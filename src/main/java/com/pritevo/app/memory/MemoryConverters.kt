/*
 * Room type converters that store each enum column as its constant name and rebuild it with
 * valueOf. Tag lists and embeddings are stored as comma-joined strings and split back on read.
 */
package com.pritevo.app.memory

import androidx.room.TypeConverter

class MemoryConverters {
    @TypeConverter fun fromMemoryType(v: MemoryType): String = v.name
    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant, so
     * renaming an enum constant leaves rows written under the old name unreadable; the same holds
     * for every to* converter below.
     */
    @TypeConverter fun toMemoryType(v: String): MemoryType = MemoryType.valueOf(v)

    @TypeConverter fun fromCaptureMethod(v: CaptureMethod): String = v.name
    @TypeConverter fun toCaptureMethod(v: String): CaptureMethod = CaptureMethod.valueOf(v)

    @TypeConverter fun fromSensitivity(v: Sensitivity): String = v.name
    @TypeConverter fun toSensitivity(v: String): Sensitivity = Sensitivity.valueOf(v)

    @TypeConverter fun fromStability(v: Stability): String = v.name
    @TypeConverter fun toStability(v: String): Stability = Stability.valueOf(v)

    @TypeConverter fun fromConfirmationLevel(v: ConfirmationLevel): String = v.name
    @TypeConverter fun toConfirmationLevel(v: String): ConfirmationLevel = ConfirmationLevel.valueOf(v)

    @TypeConverter fun fromCandidateStatus(v: CandidateStatus): String = v.name
    @TypeConverter fun toCandidateStatus(v: String): CandidateStatus = CandidateStatus.valueOf(v)

    @TypeConverter fun fromCanonicalStatus(v: CanonicalStatus): String = v.name
    @TypeConverter fun toCanonicalStatus(v: String): CanonicalStatus = CanonicalStatus.valueOf(v)

    @TypeConverter fun fromConsentStatus(v: ConsentStatus): String = v.name
    @TypeConverter fun toConsentStatus(v: String): ConsentStatus = ConsentStatus.valueOf(v)

    @TypeConverter fun fromCommitmentKind(v: CommitmentKind): String = v.name
    @TypeConverter fun toCommitmentKind(v: String): CommitmentKind = CommitmentKind.valueOf(v)

    @TypeConverter fun fromCommitmentState(v: CommitmentState): String = v.name
    @TypeConverter fun toCommitmentState(v: String): CommitmentState = CommitmentState.valueOf(v)

    @TypeConverter fun fromAuditAction(v: AuditAction): String = v.name
    @TypeConverter fun toAuditAction(v: String): AuditAction = AuditAction.valueOf(v)

    @TypeConverter fun fromActor(v: Actor): String = v.name
    @TypeConverter fun toActor(v: String): Actor = Actor.valueOf(v)

    @TypeConverter fun fromRelationCategory(v: RelationCategory): String = v.name
    @TypeConverter fun toRelationCategory(v: String): RelationCategory = RelationCategory.valueOf(v)

    /**
     * A tag that contains a comma comes back as separate tags, so tags must be comma-free to
     * round-trip; an empty list is stored as "".
     */
    @TypeConverter fun fromTags(v: List<String>): String = v.joinToString(",")
    /**
     * The blank check is needed because "".split(",") yields one empty string, which would come
     * back as a single empty tag.
     */
    @TypeConverter fun toTags(v: String): List<String> = if (v.isBlank()) emptyList() else v.split(",")

    /**
     * [0.5, 1.0] is stored as "0.5,1.0", and a null list is stored as null.
     */
    @TypeConverter fun fromEmbedding(v: List<Float>?): String? = v?.joinToString(",")
    /**
     * An empty list was written as "" and reads back as null, not as an empty list; an entry that
     * is not a valid float makes toFloat throw NumberFormatException.
     */
    @TypeConverter fun toEmbedding(v: String?): List<Float>? =
        if (v.isNullOrBlank()) null else v.split(",").map { it.toFloat() }
}
