/*
 * Stand-ins for Google Play Billing's results and its product and purchase records, with only the
 * members this SDK reads. Unlike Play's, products and purchases are built directly.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)

    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int = PurchaseState.PURCHASED,
    isAcknowledged: Boolean = false,
    val purchaseTime: Long = System.currentTimeMillis(),
) {
    var isAcknowledged = isAcknowledged
        internal set

    // The stand-in signs nothing.
    val signature: String get() = ""

    /**
     * Rebuilt from the fields on each read, whereas Play's purchase returns the JSON that the
     * store sent it.
     */
    val originalJson: String
        get() = JSONObject()
            .put("productIds", JSONArray(products))
            .put("purchaseToken", purchaseToken)
            .put("purchaseState", purchaseState)
            .put("purchaseTime", purchaseTime)
            .put("acknowledged", isAcknowledged)
            .toString()

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
