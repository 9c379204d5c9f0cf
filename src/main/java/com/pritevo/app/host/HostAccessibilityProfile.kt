package com.pritevo.app.host

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row table of the host's hearing, vision, motor and cognitive support settings; the id
 * defaults to local_host, the only id HostAccessibilityProfileDao reads.
 */
@Entity(tableName = "host_accessibility_profile")
data class HostAccessibilityProfile(
    @PrimaryKey val id: String = "local_host",
    val hearingSupportEnabled: Boolean,
    val hearingSpeechVolume: String,
    val hearingCaptions: Boolean,
    val visionSupportEnabled: Boolean,
    val visionFontScale: Float,
    val visionHighContrast: Boolean,
    val visionSimplifiedLayout: Boolean,
    val motorLargeTouchTargets: Boolean,
    val motorExtendedPressDuration: Boolean,
    val cognitiveSupportEnabled: Boolean,
    val cognitiveSupportSource: String? = null,
    val cognitiveOneInstructionAtATime: Boolean,
    val cognitiveChoiceLimit: Int,
)
