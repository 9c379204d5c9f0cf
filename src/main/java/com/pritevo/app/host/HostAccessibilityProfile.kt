package com.pritevo.app.host

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row table of the host's hearing, vision, motor and cognitive support settings; the id
 * defaults to local_host, the only id HostAccessibilityProfileDao reads. A new profile has every
 * support off (HostModelViewModel starts from one when no row is stored).
 */
@Entity(tableName = "host_accessibility_profile")
data class HostAccessibilityProfile(
    @PrimaryKey val id: String = "local_host",
    val hearingSupportEnabled: Boolean = false,
    val hearingSpeechVolume: String = "normal",
    val hearingCaptions: Boolean = false,
    val visionSupportEnabled: Boolean = false,
    val visionFontScale: Float = 1.0f,
    val visionHighContrast: Boolean = false,
    val visionSimplifiedLayout: Boolean = false,
    val motorLargeTouchTargets: Boolean = false,
    val motorExtendedPressDuration: Boolean = false,
    val cognitiveSupportEnabled: Boolean = false,
    val cognitiveSupportSource: String? = null,
    val cognitiveOneInstructionAtATime: Boolean = false,
    val cognitiveChoiceLimit: Int = 3,
)
