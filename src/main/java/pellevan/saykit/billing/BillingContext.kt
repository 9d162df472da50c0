/*
 * What a billing component works with, built by the caller from an Activity: Play's client
 * (connected on first use), the work dispatcher, the logger, the confirmation store, the purchase
 * verifier and the verification switch, off unless the caller turns it on.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

class BillingContext(
    val activity: Activity,
    var isVerificationEnabled: Boolean = false,
) {
    // Completed by Play's listener with the answer of the purchase flow that is running.
    private var purchaseAnswer: CompletableDeferred<BillingResult>? = null

    private val billingClient by lazy {
        BillingClient.newBuilder(activity)
            .setListener { billingResult, _ -> purchaseAnswer?.complete(billingResult) }
            .enablePendingPurchases()
            .build()
    }
    private val dispatchers = BillingDispatchers()
    private val logger = BillingLogger()
    private val confirmationStore by lazy { ConfirmationStore(activity) }
    private val purchaseVerifier = PurchaseVerifier()

    fun billingClient(): BillingClient = billingClient

    fun dispatchers(): BillingDispatchers = dispatchers

    fun logger(): BillingLogger = logger

    fun confirmationStore(): ConfirmationStore = confirmationStore

    fun purchaseVerifier(): PurchaseVerifier = purchaseVerifier

    internal fun newPurchaseAnswer(): CompletableDeferred<BillingResult> {
        return CompletableDeferred<BillingResult>().also { purchaseAnswer = it }
    }
}

class BillingDispatchers(
    val workContext: CoroutineContext = Dispatchers.IO,
)

class BillingLogger {
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

/**
 * Keeps the confirmation of each purchase token in the app's SharedPreferences.
 */
class ConfirmationStore(context: Context) {
    private val preferences = context.getSharedPreferences("pellevan_billing_confirmations", Context.MODE_PRIVATE)

    fun findConfirmation(purchaseToken: String): ConfirmationData? {
        return preferences.getString(purchaseToken, null)?.let { ConfirmationData(purchaseToken, PurchaseType.valueOf(it)) }
    }

    fun saveConfirmation(confirmation: ConfirmationData) {
        preferences.edit().putString(confirmation.transactionId, confirmation.type.name).apply()
    }
}
