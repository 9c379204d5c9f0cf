package com.pritevo.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Google Play subscriptions for the family app, over the Play Billing library: the catalogue
 * ([products]), what Play already holds ([restore]) and the purchase flow ([launch]). A purchase
 * counts only once [verify] (the cloud) accepts its token; the result of every flow reaches
 * [onOutcome]. Without a Play Store the client never connects: no products, no purchases, and a
 * launch that does not start, so nothing is paid.
 */
class PlayBilling(
    ctx: Context,
    private val scope: CoroutineScope,
    private val verify: suspend (productId: String, purchaseToken: String) -> Boolean,
    private val onOutcome: (Outcome) -> Unit,
) {
    /** How a purchase flow ended. */
    enum class Outcome { PURCHASED, PENDING, CANCELLED, FAILED, NOT_VERIFIED }

    private val listener = PurchasesUpdatedListener { result, purchases -> onPurchasesUpdated(result, purchases) }

    private val client: BillingClient = BillingClient.newBuilder(ctx)
        .setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connects when not yet ready; false when Play is unavailable. */
    private suspend fun ready(): Boolean {
        if (client.isReady) return true
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (cont.isActive) cont.resume(false)
                    }
                })
            }
        } ?: false
    }

    /** Subscription details for [ids], keyed by product id; empty when Play can't be reached. */
    suspend fun products(ids: List<String>): Map<String, ProductDetails> {
        if (ids.isEmpty() || !ready()) return emptyMap()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ids.distinct().map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                },
            )
            .build()
        return suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { result, details ->
                val found = if (result.responseCode == BillingClient.BillingResponseCode.OK) details else emptyList()
                if (cont.isActive) cont.resume(found.associateBy { it.productId })
            }
        }
    }

    /** The subscriptions Play holds for this account; empty when Play can't be reached. */
    suspend fun restore(): List<Purchase> {
        if (!ready()) return emptyList()
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        return suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(params) { result, purchases ->
                val held = if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases else emptyList()
                if (cont.isActive) cont.resume(held)
            }
        }
    }

    /**
     * Opens Play's purchase sheet for [details]. With [oldToken] the held subscription is replaced
     * instead of a second one bought. False when the sheet could not be opened.
     */
    fun launch(activity: Activity, details: ProductDetails, accountId: String, oldToken: String?): Boolean {
        if (!client.isReady) return false
        val offer = PlayOffers.pickOfferToken(
            details.subscriptionOfferDetails.orEmpty().map { PlayOffers.Option(it.offerId, it.offerToken) },
        ) ?: return false
        val builder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer)
                        .build(),
                ),
            )
            .setObfuscatedAccountId(accountId)
        if (oldToken != null) {
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE,
                    )
                    .build(),
            )
        }
        return client.launchBillingFlow(activity, builder.build()).responseCode ==
            BillingClient.BillingResponseCode.OK
    }

    /** Ends the connection to Play. */
    fun close() {
        client.endConnection()
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach(::settle)
            BillingClient.BillingResponseCode.USER_CANCELED -> onOutcome(Outcome.CANCELLED)
            else -> onOutcome(Outcome.FAILED)
        }
    }

    /** A bought subscription counts once the cloud verified it; then Play is told it arrived. */
    private fun settle(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            onOutcome(Outcome.PENDING)
            return
        }
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        scope.launch {
            val productId = purchase.products.firstOrNull().orEmpty()
            if (!verify(productId, purchase.purchaseToken)) {
                onOutcome(Outcome.NOT_VERIFIED)
                return@launch
            }
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                client.acknowledgePurchase(params) { }
            }
            onOutcome(Outcome.PURCHASED)
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000L
    }
}
