/*
 * Decides whether a reply may resolve an action, gating clinical actions such as medication
 * confirmation on speaker verification.
 */
package com.pritevo.app.proactive

object ConfirmationTrust {

    private val CLINICAL_ACTIONS = setOf(
        "medication.confirm_taken",
    )

    /**
     * Here an unknown (null) verification blocks clinical actions; only true lets them through.
     */
    fun mayResolveSpokenInPopup(action: String, speakerVerified: Boolean?): Boolean {
        return action !in CLINICAL_ACTIONS || speakerVerified == true
    }

    enum class UntrustedTaken { ASK_TO_TAP, KEEP_LISTENING }

    fun untrustedTaken(alreadyAsked: Boolean): UntrustedTaken {
        return if (alreadyAsked) UntrustedTaken.KEEP_LISTENING else UntrustedTaken.ASK_TO_TAP
    }

    /**
     * Unlike the popup check, only an explicit false blocks; null is allowed.
     */
    fun mayResolve(action: String, speakerVerified: Boolean?): Boolean {
        if (action in CLINICAL_ACTIONS && speakerVerified == false) return false
        return true
    }
}
