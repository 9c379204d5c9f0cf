package com.pritevo.app.family.net

/*
 * Billing, plan and feature calls to the family service. Each is a suspend function
 * that delegates to the shared get, post and put helpers.
 */
class FamilyApi {

    /**
     * Fetches the Play Billing info of the household.
     */
    suspend fun getPlayBilling(householdId: String): PlayBillingInfo =
        get("/households/$householdId/billing/play")

    /**
     * Reports a completed Play Billing purchase.
     *
     * @param productId Play product id.
     * @param purchaseToken Token from the Play purchase.
     * @return [PlayPurchaseResult] returned by the backend.
     */
    suspend fun reportPlayPurchase(
        householdId: String,
        productId: String,
        purchaseToken: String,
    ): PlayPurchaseResult =
        post(
            "/households/$householdId/billing/play/purchase",
            PlayPurchaseBody(
                productId = productId,
                purchaseToken = purchaseToken,
            ),
        )

    /**
     * Switches the household plan tier and/or add-on Shield seats.
     * See [SetPlanBody].
     *
     * @return [PlanInfo] returned by the backend.
     */
    suspend fun setPlan(householdId: String, planTier: String? = null, addShieldSeats: Int? = null): PlanInfo =
        post("/households/$householdId/plan", SetPlanBody(planTier, addShieldSeats))

    /**
     * Returns the feature flags for the household.
     */
    suspend fun getFeatures(householdId: String): FeaturesResponse =
        get("/households/$householdId/features")

    /**
     * Persists updated feature flags for the household.
     *
     * @param features The feature flags to save.
     * @return [FeaturesResponse] returned by the backend.
     */
    suspend fun setFeatures(
        householdId: String,
        features: UpdateFeaturesBody,
    ): FeaturesResponse = put("/households/$householdId/features", features)
}
