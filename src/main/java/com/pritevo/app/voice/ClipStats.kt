/*
 * Immutable summary of one listening window's speech length, loudness levels, noise floor and
 * clipped share.
 */
package com.pritevo.app.voice

data class ClipStats(val speechMs: Long, val speechRmsP90: Double, val speechRmsMedian: Double,
                     val floorRms: Double, val clippedFraction: Double)
