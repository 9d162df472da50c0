/*
 * Products and purchases as the billing calls see them, and their mapping from Play's records.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import kotlin.time.Duration

enum class ProductKind(val billingType: String) {
    InApp(BillingClient.ProductType.INAPP),
    Subscription(BillingClient.ProductType.SUBS),
}

/** A consumable is consumed when confirmed, the other types are acknowledged. */
enum class PurchaseType(val label: String) {
    Consumable("consumable"),
    NonConsumable("non_consumable"),
    Subscription("subscription"),
}

fun productKindOf(type: PurchaseType): ProductKind {
    return if (type == PurchaseType.Subscription) ProductKind.Subscription else ProductKind.InApp
}

/** Where in the app a purchase was started. */
data class PurchasePlacement(val id: String)

data class Price(val amount: Double, val currency: String)

/** What buys a product: its Play details and, for a subscription, the offer's token. */
data class ProductOffer(val details: ProductDetails, val offerToken: String?)

data class Product(val id: String, val price: Price, val offer: ProductOffer)

data class SubscriptionPurchase(val productId: String, val purchaseTime: Duration, val purchaseToken: String)

data class PurchasedProducts(val inAppProductIds: List<String>, val subscriptions: List<SubscriptionPurchase>)

/**
 * Takes the one-time offer of an in-app product; for a subscription, the offer with offerToken, or
 * the first when it is null, priced by its last (recurring) phase. Null when there is no price.
 */
internal fun productFrom(details: ProductDetails, offerToken: String?, kind: ProductKind): Product? {
    if (kind == ProductKind.InApp) {
        val offer = details.oneTimePurchaseOfferDetails ?: return null
        return Product(details.productId, priceOf(offer.priceAmountMicros, offer.priceCurrencyCode), ProductOffer(details, null))
    }
    val offer = details.subscriptionOfferDetails?.firstOrNull { offerToken == null || it.offerToken == offerToken }
    val phase = offer?.pricingPhases?.pricingPhaseList?.lastOrNull() ?: return null
    return Product(details.productId, priceOf(phase.priceAmountMicros, phase.priceCurrencyCode), ProductOffer(details, offer.offerToken))
}

private fun priceOf(amountMicros: Long, currency: String) = Price(amountMicros / 1_000_000.0, currency)
