package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * [slotDay] / [slotTime] solo si la respuesta incluye `slotDay` / `slotTime`.
 */
@Serializable
data class TakenTodayDto(
    val medicationId: Int,
    val takenAt: Long,
    val slotDay: String? = null,
    val slotTime: String? = null,
    val slotStored: Boolean = false,
)
