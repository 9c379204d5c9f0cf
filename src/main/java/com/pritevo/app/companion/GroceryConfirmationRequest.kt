package com.pritevo.app.companion

/**
 * One grocery confirmation request: the [item] to confirm and the human-readable [reason].
 * Pure data, Android-free.
 */
data class GroceryConfirmationRequest(val item: String, val reason: String)
