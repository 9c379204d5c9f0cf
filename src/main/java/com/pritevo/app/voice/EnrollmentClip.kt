/*
 * Bundles an embedding with its speech milliseconds and the far flag.
 */
package com.pritevo.app.voice

data class EnrollmentClip(val embedding: FloatArray, val speechMs: Long, val far: Boolean)
