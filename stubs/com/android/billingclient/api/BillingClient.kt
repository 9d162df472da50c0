/*
 * Stand-in for Google Play Billing's client (which can't be had here), under Play's own names with
 * only the members this SDK calls; Play's suspend calls are members here. It answers unpaid: its
 * catalog and owned purchases start empty, and its purchase flow ends as canceled by the user.
 * Queries answer from the catalog and owned purchases by product type. Tests alone fill them, set
 * purchaseFlowPays, or set responseCode to the code that the service answers with.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(
    private val listener: PurchasesUpdatedListener,
) {
    val catalog = mutableListOf<ProductDetails>()
    val ownedPurchases = mapOf(ProductType.INAPP to mutableListOf<Purchase>(), ProductType.SUBS to mutableListOf())
    var purchaseFlowPays = false
    var responseCode = BillingResponseCode.OK

    var isReady = false
        private set

    private fun result() = BillingResult(if (isReady) responseCode else BillingResponseCode.SERVICE_DISCONNECTED)

    /**
     * Unlike Play's client, which connects in the background and calls the listener later, this
     * stub marks itself ready and reports OK at once, inside this call; it never calls
     * onBillingServiceDisconnected.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    suspend fun queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
        val result = result()
        if (result.responseCode != BillingResponseCode.OK) {
            return ProductDetailsResult(result, null)
        }
        val details = catalog.filter { details ->
            params.productList.any { it.productId == details.productId && it.productType == details.productType }
        }
        return ProductDetailsResult(result, details)
    }

    suspend fun queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
        val result = result()
        if (result.responseCode != BillingResponseCode.OK) {
            return PurchasesResult(result, emptyList())
        }
        return PurchasesResult(result, ownedPurchases.getValue(params.productType).toList())
    }

    suspend fun consumePurchase(params: ConsumeParams): ConsumeResult {
        val result = changeOwned(params.purchaseToken) { list ->
            list.removeAll { it.purchaseToken == params.purchaseToken }
        }
        return ConsumeResult(result, params.purchaseToken)
    }

    suspend fun acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
        return changeOwned(params.purchaseToken) { list ->
            list.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        }
    }

    private fun changeOwned(token: String, change: (MutableList<Purchase>) -> Unit): BillingResult {
        val result = result()
        if (result.responseCode != BillingResponseCode.OK) {
            return result
        }
        val list = ownedPurchases.values.firstOrNull { list -> list.any { it.purchaseToken == token } }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED)
        change(list)
        return result
    }

    /**
     * The activity is ignored here, whereas Play's client uses it to show its purchase screen; the
     * listener is also called before this method returns, not after the user has acted.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = result()
        if (result.responseCode == BillingResponseCode.OK) {
            if (purchaseFlowPays) {
                val details = params.productDetailsParamsList.first().productDetails
                val purchase = Purchase(listOf(details.productId), UUID.randomUUID().toString())
                ownedPurchases.getValue(details.productType).add(purchase)
                listener.onPurchasesUpdated(result, listOf(purchase))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return result
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing in this stub; Play's builder uses this call to enable pending purchases.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(checkNotNull(listener))
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}
