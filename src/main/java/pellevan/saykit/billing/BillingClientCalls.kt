/*
 * The SDK's own suspend calls over Play's BillingClient; each connects the client first.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// A failed setup leaves the client not ready, and Play then answers SERVICE_DISCONNECTED.
private suspend fun BillingClient.connected(): BillingClient {
    // Only a client that is not ready gets connected, and a ready one goes straight on. The
    // coroutine resumes on onBillingSetupFinished whatever the setup's response code, so any setup
    // problem shows up in the Play call that follows.
    if (!isReady) {
        suspendCancellableCoroutine { continuation ->
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    continuation.resume(Unit)
                }

                // A later disconnection is not handled here; the next call through connected()
                // checks isReady again and starts a new connection if needed.
                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }
    return this
}

internal suspend fun BillingClient.queryProductDetails(productIds: List<String>, kind: ProductKind): ProductDetailsResult {
    val products = productIds.map {
        QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(kind.billingType).build()
    }
    // One product entry is built per id, all of the same type, and sent in a single request. The
    // inner call resolves to the library's suspend overload that takes QueryProductDetailsParams,
    // not back to this function, because the argument types differ.
    return connected().queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
}

internal suspend fun BillingClient.queryPurchases(kind: ProductKind): PurchasesResult {
    return connected().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(kind.billingType).build())
}

internal suspend fun BillingClient.consumePurchase(purchaseToken: String): BillingResult {
    // The library's suspend consume answers with a result that also carries the purchase token;
    // only its BillingResult is passed on.
    return connected().consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()).billingResult
}

internal suspend fun BillingClient.acknowledgePurchase(purchaseToken: String): BillingResult {
    return connected().acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build())
}

internal suspend fun BillingClient.launchPurchaseFlow(activity: Activity, offer: ProductOffer): BillingResult {
    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(offer.details)
    // The offer token is set only when the offer has one; productFrom gives in-app offers a null
    // token.
    offer.offerToken?.let { productParams.setOfferToken(it) }
    val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
    // This result only tells whether the flow launched. The purchase's own answer reaches
    // BillingContext's listener, which completes the deferred made by newPurchaseAnswer.
    return connected().launchBillingFlow(activity, params)
}
