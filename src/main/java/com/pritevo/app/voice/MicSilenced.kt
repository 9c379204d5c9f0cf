package com.pritevo.app.voice

/**
 * Detecteert een **stilgelegde microfoon**: de opname is dan digitaal-nul
 * (maximale rms exact `0.0`), wat geen omgevingsruis is.
 */
object MicSilenced {
    /** Minimum aantal chunks voordat een volledig stille opname als stilgelegde mic telt. */
    const val MIN_CHUNKS = 10

    /** `true` als de opname digitaal stil was (maximale rms exact 0.0) en lang genoeg. */
    fun looksSilenced(maxRms: Double, chunks: Int): Boolean =
        chunks >= MIN_CHUNKS && maxRms == 0.0
}
