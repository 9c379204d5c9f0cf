/*
 * Serializable payload pairing a member id with its FCM push token string.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenBody(
    val memberId: String,
    val fcmToken: String,
)
