package com.pritevo.app.ui

/**
 * Follow-up actions held for later: whether to play the recording and whether
 * to send the family alert.
 */
data class HeldFollowUp(
    val playRecording: Boolean,
    val sendFamilyAlert: Boolean,
)
