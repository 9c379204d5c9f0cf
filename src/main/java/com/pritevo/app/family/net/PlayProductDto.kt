/*
 * Pairs a Play product id with the entitlement it grants; `PlayBillingInfo.productFor` matches on
 * `entitlement`.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is absent.
 */
@Serializable
data class PlayProductDto(val productId: String, val entitlement: String)
