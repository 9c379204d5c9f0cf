package com.pritevo.app.companion

import kotlinx.serialization.Serializable

/**
 * Wire models nest here, and the private pending-confirmation model is visible only inside this
 * class.
 */
class CloudCompanionEngine(
) : CompanionEngine {
    private companion object

// Serializable wire model for a single grocery item.
@Serializable
data class GroceryItemWire(
    val itemLabel: String = "",
    val productName: String = "",
    val quantity: Double = 1.0,
    val unit: String? = null,
)

// Serializable wire model for a grocery item awaiting confirmation, with the reason it was queued.
@Serializable
private data class GroceryPendingConfirmationWire(
    val item: String = "",
    val reason: String = "",
)

}
