package com.pritevo.app.billing

/**
 * Pure helpers around subscription offers and the Play Store manage link.
 * No Android, no Play dependency.
 */
object PlayOffers {

    /**
     * Pick the offer token to launch a purchase flow with.
     *
     * Preference order: the first option with a non-null offerId wins; otherwise the first
     * option; otherwise null.
     */
    fun pickOfferToken(options: List<Option>): String? =
        options.firstOrNull { it.offerId != null }?.token ?: options.firstOrNull()?.token

    /**
     * The Play Store "Manage subscription" link for [packageName].
     * When [productId] is provided `&sku=...` is appended.
     */
    fun manageUrl(packageName: String, productId: String? = null): String {
        // A null productId gives an empty suffix, so the link carries only the package parameter
        // and targets all of that package's subscriptions.
        val sku = productId?.let { "&sku=$it" }.orEmpty()
        return "https://play.google.com/store/account/subscriptions?package=$packageName$sku"
    }

    /** A pickable subscription option: its offer id (may be null) + launch token. */
    data class Option(val offerId: String?, val token: String)
}
