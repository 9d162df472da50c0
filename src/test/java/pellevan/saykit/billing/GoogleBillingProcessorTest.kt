/*
 * Robolectric tests drive GoogleBillingProcessor against the client held by a real BillingContext.
 * Each test shapes Play's answers by filling the client's catalog and owned purchases or by
 * setting its response code and purchaseFlowPays. It then checks the BillingOutcome the processor
 * gives back. Together they cover product prices, which purchases count as open or restored,
 * confirmation by consume or acknowledge, refusals, purchase flow results, retries and the mapping
 * from response codes to errors.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleBillingProcessorTest {
    /**
     * The processor and the tests share this context, so confirmations the tests save in its store
     * are the ones restorePurchases is expected to honour.
     */
    private val context = BillingContext(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val processor = GoogleBillingProcessor(context)
    private val client = context.billingClient()
    /**
     * Prices are given in micros: 1_990_000 divided by 1_000_000 gives the 1.99 USD asserted
     * below. For vip, the single offer's only phase is also its last, so it gives 4.99 EUR with
     * offer token "offer".
     */
    private val coins = ProductDetails("coins", ProductType.INAPP, ProductDetails.OneTimePurchaseOfferDetails(1_990_000, "USD"))
    private val vip = ProductDetails(
        "vip",
        ProductType.SUBS,
        subscriptionOfferDetails = listOf(
            ProductDetails.SubscriptionOfferDetails(
                "offer",
                ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(4_990_000, "EUR"))),
            )
        ),
    )

    /**
     * Adds the purchase to the client's owned list for that product type and returns it, so a test
     * can inspect it later, for example its isAcknowledged flag.
     */
    private fun own(type: String, purchase: Purchase) = purchase.also { client.ownedPurchases.getValue(type).add(it) }

    /**
     * By default the purchase is for coins, purchased, not yet acknowledged, with purchase time
     * 1000.
     */
    private fun purchase(token: String, state: Int = PurchaseState.PURCHASED, acknowledged: Boolean = false) =
        Purchase(listOf("coins"), token, state, acknowledged, purchaseTime = 1000)

    @Test
    fun fetchProductsListsBothKindsWithPrices() = runBlocking {
        client.catalog += listOf(coins, vip)
        val products = processor.fetchProducts(listOf("coins", "vip")).value as List<*>
        assertEquals(
            listOf(
                Product("coins", Price(1.99, "USD"), ProductOffer(coins, null)),
                Product("vip", Price(4.99, "EUR"), ProductOffer(vip, "offer")),
            ),
            products,
        )
    }

    @Test
    fun nonConfirmedPurchasesArePurchasedAndNotAcknowledged() = runBlocking {
        // Only "open" counts: "pending" is not in the PURCHASED state, and "done" is already
        // acknowledged.
        val open = own(ProductType.INAPP, purchase("open"))
        own(ProductType.INAPP, purchase("pending", PurchaseState.PENDING))
        own(ProductType.INAPP, purchase("done", acknowledged = true))
        assertEquals(BillingOutcome(listOf(open)), processor.queryNonConfirmedPurchases())
    }

    @Test
    fun restoreKeepsAcknowledgedAndStoreConfirmedAndDropsPendingAndUnconfirmed() = runBlocking {
        // Of the in-app purchases, only the acknowledged one and the "stored" one, which has a
        // confirmation record, survive. The pending purchase is dropped despite being
        // acknowledged, which gives ids coins and gems; the subscription's 5000 becomes 5000
        // milliseconds.
        own(ProductType.INAPP, purchase("acknowledged", acknowledged = true))
        own(ProductType.INAPP, purchase("pending", PurchaseState.PENDING, acknowledged = true))
        own(ProductType.INAPP, purchase("unconfirmed"))
        own(ProductType.INAPP, Purchase(listOf("gems"), "stored"))
        own(ProductType.SUBS, Purchase(listOf("vip"), "sub", isAcknowledged = true, purchaseTime = 5000))
        context.confirmationStore().saveConfirmation(ConfirmationData("stored", PurchaseType.NonConsumable))
        val expected = PurchasedProducts(listOf("coins", "gems"), listOf(SubscriptionPurchase("vip", 5000.milliseconds, "sub")))
        assertEquals(BillingOutcome(expected), processor.restorePurchases())
        assertEquals(BillingOutcome(expected), processor.queryPurchasedProducts())

        // The verifier answers unpaid, so with verification on a purchase whose product has
        // details is dropped.
        client.catalog += coins
        context.isVerificationEnabled = true
        val verified = processor.restorePurchases().value as PurchasedProducts
        assertEquals(listOf("gems"), verified.inAppProductIds)
    }

    @Test
    fun responseCodesMapToErrors() = runBlocking {
        // Both BILLING_UNAVAILABLE and SERVICE_UNAVAILABLE map to UnavailableError. ERROR has no
        // error of its own, so it becomes a ResponseError whose message is the context string,
        // then ": ", then Play's debug message, which is empty here.
        val expected = mapOf(
            BillingResponseCode.USER_CANCELED to UserCanceledError,
            BillingResponseCode.NETWORK_ERROR to NetworkError,
            BillingResponseCode.BILLING_UNAVAILABLE to UnavailableError,
            BillingResponseCode.SERVICE_UNAVAILABLE to UnavailableError,
            BillingResponseCode.ITEM_ALREADY_OWNED to AlreadyOwnedError,
            BillingResponseCode.ITEM_NOT_OWNED to NotOwnedError,
            BillingResponseCode.SERVICE_DISCONNECTED to DisconnectedError,
            BillingResponseCode.ERROR to ResponseError(BillingResponseCode.ERROR, "restorePurchases, inapp, query purchases: "),
        )
        for ((code, error) in expected) {
            // The code stays set for the whole restorePurchases call, and the ERROR message shows
            // that the failure is reported from the in-app purchase query.
            client.responseCode = code
            assertEquals(error, processor.restorePurchases().error)
        }
        client.responseCode = BillingResponseCode.NETWORK_ERROR
        // The purchase path maps the same response code to the same error.
        assertEquals(NetworkError, processor.purchase(ProductOffer(coins, null), null, null, null, null).error)
    }

    @Test
    fun confirmPurchaseConsumesOrAcknowledgesAndRecordsIt() = runBlocking {
        own(ProductType.INAPP, purchase("consumable"))
        val subscription = own(ProductType.SUBS, purchase("subscription"))
        // Consuming removes the consumable from the owned list, while the subscription is
        // acknowledged in place and its type is recorded in the confirmation store.
        assertEquals(BillingOutcome(true), processor.confirmPurchase(PurchaseType.Consumable, "consumable"))
        assertTrue(client.ownedPurchases.getValue(ProductType.INAPP).isEmpty())
        assertEquals(BillingOutcome(true), processor.confirmPurchase(PurchaseType.Subscription, "subscription"))
        assertTrue(subscription.isAcknowledged)
        assertEquals(PurchaseType.Subscription, context.confirmationStore().findConfirmation("subscription")?.type)
    }

    @Test
    fun confirmPurchaseRefusesUnknownPendingAndAcknowledgedPurchases() = runBlocking {
        own(ProductType.INAPP, purchase("pending", PurchaseState.PENDING))
        own(ProductType.INAPP, purchase("done", acknowledged = true))
        // An unknown token and a pending purchase both give NotOwnedError, and an already
        // acknowledged one gives AlreadyOwnedError.
        assertEquals(NotOwnedError, processor.confirmPurchase(PurchaseType.Consumable, "unknown").error)
        assertEquals(NotOwnedError, processor.confirmPurchase(PurchaseType.Consumable, "pending").error)
        assertEquals(AlreadyOwnedError, processor.confirmPurchase(PurchaseType.NonConsumable, "done").error)
    }

    @Test
    fun purchaseIsCanceledUnlessTheFlowPays() = runBlocking {
        client.catalog += coins
        val offer = (processor.fetchProducts(listOf("coins")).value as List<*>).single() as Product
        // Without purchaseFlowPays, the flow's answer comes back as UserCanceledError.
        assertEquals(UserCanceledError, processor.purchase(offer.offer, null, null, null, null).error)
        client.purchaseFlowPays = true
        assertEquals(BillingOutcome(true), processor.purchase(offer.offer, "background", PurchasePlacement("banner"), null, null))
        // After a paid flow, the new coins purchase shows up as owned and not yet confirmed.
        val bought = processor.queryNonConfirmedPurchases().value as List<*>
        assertEquals(listOf("coins"), (bought.single() as Purchase).products)
    }

    @Test
    fun retryConfirmsAFailedConfirmation() = runBlocking {
        own(ProductType.INAPP, purchase("open"))
        // Retrying succeeds for an owned, unconfirmed token, and reports no success for a token
        // the client does not own.
        assertTrue(processor.retryFailedConfirmations(ConfirmationData("open", PurchaseType.NonConsumable)).isSuccess)
        assertFalse(processor.retryFailedConfirmations(ConfirmationData("gone", PurchaseType.NonConsumable)).isSuccess)
    }
}
