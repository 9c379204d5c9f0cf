package com.pritevo.app.family.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.pritevo.app.R
import com.pritevo.app.billing.PlayBilling
import com.pritevo.app.family.data.FamilySession
import kotlinx.coroutines.launch

class FamilyViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app

    // ── Google Play in-app billing ──────────────────────────────────────────
    private var playBilling: PlayBilling? = null

    /** Product details fetched from Play, keyed by product id. */
    private var playProducts: Map<String, ProductDetails> = emptyMap()

    /** Purchases Play currently holds. */
    private var ownedPurchases: List<Purchase> = emptyList()

    /**
     * Created once and cached. The verify and onOutcome callbacks keep the householdId from this
     * first call, even if later calls pass another one.
     */
    private fun playClient(householdId: String): PlayBilling {
        playBilling?.let { return it }
        val client = PlayBilling(
            ctx = ctx,
            scope = viewModelScope,
            verify = { productId, purchaseToken ->
                // Report the purchase to the cloud; any failure counts as not verified.
                runCatching { api.reportPlayPurchase(householdId, productId, purchaseToken).ok }
                    .getOrDefault(false)
            },
            onOutcome = { outcome ->
                setPlanStatus(
                    str(
                        when (outcome) {
                            PlayBilling.Outcome.PURCHASED -> R.string.billing_play_outcome_purchased
                            PlayBilling.Outcome.PENDING -> R.string.billing_play_outcome_pending
                            PlayBilling.Outcome.CANCELLED -> R.string.billing_play_outcome_cancelled
                            PlayBilling.Outcome.FAILED -> R.string.billing_play_outcome_failed
                            PlayBilling.Outcome.NOT_VERIFIED -> R.string.billing_play_outcome_not_verified
                        },
                    ),
                )
                if (outcome == PlayBilling.Outcome.PURCHASED) {
                    // Reload so ownedPurchases and the plan reflect the new purchase.
                    viewModelScope.launch { loadBilling(householdId) }
                }
            },
        )
        playBilling = client
        return client
    }

    /** Loads the plan, the cloud's Play billing info, Play's product prices,
     *  and what Play already holds. Failures are ignored throughout. */
    private suspend fun loadBilling(householdId: String) {
        runCatching { setPlanInfo(api.getPlan(householdId)) }
        // Without the cloud's billing info, stop here. playProducts and ownedPurchases keep their
        // earlier values.
        val info = runCatching { api.getPlayBilling(householdId) }.getOrNull() ?: return
        setBilling(info)
        // The Play client is only created for an enabled household whose user is the payer.
        if (!info.enabled || !info.isPayer) return
        val client = playClient(householdId)
        playProducts = runCatching { client.products(info.products.map { it.productId }) }
            .getOrDefault(emptyMap())
        // Uses the last pricing phase of the last offer. Products without a price are left out
        // rather than shown blank.
        setPlayPrices(
            playProducts.mapValues { (_, details) ->
                details.subscriptionOfferDetails?.lastOrNull()
                    ?.pricingPhases?.pricingPhaseList?.lastOrNull()
                    ?.formattedPrice.orEmpty()
            }.filterValues { it.isNotEmpty() },
        )
        // A failed restore leaves an empty list. A later medicatie upgrade then finds no Base
        // token and starts a separate purchase.
        ownedPurchases = runCatching { client.restore() }.getOrDefault(emptyList())
    }

    /** Buy / switch to the product for [entitlement]. On a medicatie upgrade
     *  an existing Base subscription is replaced, not duplicated. */
    fun buyWithPlay(activity: Activity, entitlement: String) {
        val householdId = FamilySession.householdId(ctx) ?: return
        val obfuscatedAccountId = billing.accountId ?: return
        val productId = billing.productFor(entitlement) ?: return
        // Empty until loadBilling has fetched products, so buying before then reports not
        // available.
        val details = playProducts[productId] ?: run {
            setPlanStatus(str(R.string.billing_play_not_available))
            return
        }
        // Replace the Base subscription when upgrading to medicatie.
        val oldToken = if (entitlement == "medicatie") {
            // Null when no Base product is configured or Play holds no Base purchase. Only then is
            // the purchase a plain new one.
            billing.productFor("base")?.let { baseId ->
                ownedPurchases.firstOrNull { baseId in it.products }?.purchaseToken
            }
        } else null
        val launched = playClient(householdId)
            .launch(activity, details, obfuscatedAccountId, oldToken)
        if (!launched) setPlanStatus(str(R.string.billing_play_outcome_failed))
    }

    override fun onCleared() {
        playBilling?.close()
        super.onCleared()
    }
}
