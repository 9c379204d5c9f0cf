/*
 * Classifies a room's measured noise floor as quiet or noisy.
 */
package com.pritevo.app.voice

/**
 * Ruimtemeting: beoordeelt het geluidsniveau (RMS van de vloer) als rustig
 * of luidruchtig. Zonder meting geldt de ruimte als rustig.
 */
object RoomCheck {

    /** Vloer-RMS waarboven de ruimte als luidruchtig geldt. */
    const val NOISY_FLOOR_RMS = 180.0
    const val LISTEN_MS = 3_000L
    const val MAX_ATTEMPTS = 2

    /**
     * Strictly above 180 is NOISY. Exactly 180, or no reading at all, is QUIET.
     */
    fun assess(floorRms: Double?): RoomVerdict =
        if (floorRms != null && floorRms > NOISY_FLOOR_RMS) RoomVerdict.NOISY
        else RoomVerdict.QUIET
}
