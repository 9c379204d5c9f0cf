package com.pritevo.app.voice

/**
 * Diagnostiek van één opname.
 */
data class RecordingStats(
    /** Hoe de opname eindigde — zie [RecordingEnd]. */
    val endedBy: RecordingEnd,
    /** Duur van de hele opname, in ms. */
    val durationMs: Long,
    /** De ruisvloer, of `null` als die niet bepaald is. */
    val noiseFloor: Double?,
    /** De hoogste gemeten rms. */
    val maxRms: Double,
    /** Het niveau waarboven gepraat als spraak telde. */
    val evidenceThreshold: Double,
    /** Hoelang bóven het bewijsniveau gepraat is, in ms. */
    val voicedMs: Long,
    /** Of de gate spraak hoorde. */
    val gateHeard: Boolean,
)
