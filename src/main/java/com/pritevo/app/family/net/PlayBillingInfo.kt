package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload omitting any decodes as disabled and empty.
 */
@Serializable
data class PlayBillingInfo(
    val enabled: Boolean = false,
    val enforced: Boolean = false,
    val products: List<PlayProductDto> = emptyList(),
    val accountId: String? = null,
    val isPayer: Boolean = false,
    val purchases: List<PlayPurchaseDto> = emptyList(),
) {
    /** Play product id mapped to [entitlement], or null if no product grants it. */
    fun productFor(entitlement: String): String? =
        products.firstOrNull { it.entitlement == entitlement }?.productId

    /** The first entitled purchase of the product for [entitlement], or null if there is none. */
    fun activeFor(entitlement: String): PlayPurchaseDto? {
        val pid = productFor(entitlement) ?: return null
        // Only the first product mapped to the entitlement counts; purchases of another product
        // granting it are ignored.
        return purchases.firstOrNull { it.productId == pid && it.entitled }
    }
}
