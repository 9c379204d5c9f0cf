/*
 * Serializable body pairing memberId with fcmToken; neither has a default, so decoding needs both.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenBody(
    val memberId: String,
    val fcmToken: String
)
