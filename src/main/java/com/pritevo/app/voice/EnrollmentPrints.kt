package com.pritevo.app.voice

/**
 * Maakt van de behouden opnames de stemafdrukken: één voor dichtbij en, waar mogelijk,
 * één voor veraf.
 */
object EnrollmentPrints {

    data class Prints(val near: FloatArray, val far: FloatArray?)

    /**
     * De dichtbij-afdruk is het gemiddelde van de dichtbij-opnames, of van alle opnames als
     * die er niet zijn. [Prints.far] is null tenzij er dichtbij-opnames zijn en minstens twee
     * veraf-opnames.
     */
    fun build(kept: List<EnrollmentClip>): Prints? {
        val vicino = kept.filter { !it.far }.map { it.embedding }
        val lontano = kept.filter { it.far }.map { it.embedding }
        /**
         * Without near clips all clips are far and form the near print; no centroid means no
         * prints.
         */
        val near = VoiceprintMath.centroid(vicino.ifEmpty { kept.map { it.embedding } }) ?: return null
        /**
         * The far print needs a separate near print and at least two far clips.
         */
        val far = if (vicino.isNotEmpty() && lontano.size >= 2) VoiceprintMath.centroid(lontano) else null
        return Prints(near = near, far = far)
    }
}
