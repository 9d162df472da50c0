/*
 * Wraps the Google Play BillingClient, reached through the shared BillingContext, to list
 * products, read purchase state, confirm purchases and run purchase and retry requests. Each
 * public entry point runs a private worker on the context's work dispatcher and rethrows coroutine
 * cancellation. Any other exception becomes a logged GeneralError passed through handleError, so
 * callers get a BillingOutcome instead of a throw. The purchase-reading paths share one mapping
 * from Play response codes to billing errors, and the first non-OK response ends the call. A
 * purchase counts as confirmed when Play marks it acknowledged or when the confirmation store
 * holds a record for its token.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds

/**
 * Holds no billing state of its own beyond initialLambda; the client, dispatchers, logger,
 * confirmation store and verifier all come from the BillingContext passed to the base class.
 */
class GoogleBillingProcessor(context: BillingContext) : BillingComponent(context) {

    var initialLambda: suspend () -> Any? = { null }

    suspend fun fetchProducts(productIds: List<String>): BillingOutcome {
        val functionName = "fetchProducts"
        val operation = "fetch"
        // Wrapping the worker's result in Result lets success and failure share one exit path
        // below, where only failures are logged and routed through handleError.
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                fetchProductsWorker(productIds)
            })
        }
        catch (e: CancellationException) {
            // This rethrow must stay ahead of the Throwable catch: it keeps cancellation of the
            // calling coroutine propagating, whereas the broader catch would report a cancelled
            // fetch as a GeneralError.
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        // The full exception goes to the log, but the returned error carries only its message, so
        // an exception without a message yields the text "fetchProducts, exception: null".
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun fetchProductsWorker(productIds: List<String>): BillingOutcome {
        // Queries details once per product kind with the same id list and concatenates the
        // results. The response code is discarded, so a failed query for one kind adds nothing
        // instead of failing the call. A null details list counts as empty, and details that
        // productFrom maps to null are dropped.
        val products = ProductKind.entries.flatMap { kind ->
            val (_, detailsList) = context.billingClient().queryProductDetails(productIds, kind)
            detailsList.orEmpty().mapNotNull { productFrom(it, null, kind) }
        }
        return BillingOutcome(products)
    }

    suspend fun queryNonConfirmedPurchases(): BillingOutcome {
        val functionName = "queryNonConfirmedPurchases"
        val operation = "fetch non confirmed"
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                queryNonConfirmedWorker()
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun queryNonConfirmedWorker(): BillingOutcome {
        // Selects purchases that are PURCHASED but not yet acknowledged across all kinds, so
        // pending ones are excluded. Unlike queryPurchasesByType, it does not consult the
        // confirmation store or examine the response code. A purchase with a locally recorded
        // confirmation is still listed here.
        val purchases = ProductKind.entries.flatMap { kind ->
            context.billingClient().queryPurchases(kind).purchasesList.filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
            }
        }
        return BillingOutcome(purchases)
    }

    suspend fun restorePurchases(): BillingOutcome {
        val functionName = "restorePurchases"
        val operation = "restore"
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                restorePurchasesWorker()
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun restorePurchasesWorker(): BillingOutcome {
        // Restore and confirmed-purchase fetching share queryPurchasesByType; they differ only in
        // the function and operation labels used in logs and errors.
        return queryPurchasesByType("restorePurchases", "restore")
    }

    suspend fun queryPurchasedProducts(): BillingOutcome {
        val functionName = "queryPurchasedProducts"
        val operation = "fetch confirmed"
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                queryPurchasedProductsWorker()
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun queryPurchasedProductsWorker(): BillingOutcome {
        return queryPurchasesByType("queryPurchasedProducts", "fetch confirmed")
    }

    // Collects purchased, confirmed (and, when enabled, verified) purchases of every product kind.
    suspend fun queryPurchasesByType(functionName: String, operation: String): BillingOutcome {
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()
        // Each kind is queried in turn, and an error for any kind returns at once, discarding the
        // purchases already collected for earlier kinds.
        for (kind in ProductKind.entries) {
            val (purchasesResult, purchasesList) = context.billingClient().queryPurchases(kind)
            // The branch order matters: specific codes must precede the catch-all non-OK branch.
            // USER_CANCELED is logged and wrapped directly instead of going through handleError,
            // and both unavailability codes map to UnavailableError.
            val purchasesError = when {
                purchasesResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = UserCanceledError
                    logMessage(context.logger(), TAG, functionName, "error=$error operation=$operation")
                    BillingOutcome(error)
                }
                purchasesResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ->
                    handleError(NetworkError, functionName, operation)
                purchasesResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                    handleError(UnavailableError, functionName, operation)
                purchasesResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                    handleError(UnavailableError, functionName, operation)
                purchasesResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                    handleError(AlreadyOwnedError, functionName, operation)
                purchasesResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                    handleError(NotOwnedError, functionName, operation)
                purchasesResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                    handleError(DisconnectedError, functionName, operation)
                purchasesResult.responseCode != BillingClient.BillingResponseCode.OK ->
                    handleError(
                        errorFromResult(purchasesResult, "$functionName, ${kind.billingType}, query purchases"),
                        functionName,
                        operation
                    )
                else -> null
            }
            if (purchasesError != null) {
                return purchasesError
            }
            // Example: a PURCHASED purchase that Play has not acknowledged is kept if the
            // confirmation store finds its token. A PENDING purchase is dropped whatever the store
            // holds.
            val confirmedPurchases = purchasesList
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { purchase ->
                    purchase.isAcknowledged ||
                        context.confirmationStore().findConfirmation(purchase.purchaseToken) != null
                }
            val productIds = confirmedPurchases.asSequence().map { it.products }.flatten().toList()
            // Product details are fetched only when verification is on and at least one product id
            // was collected; otherwise the confirmed purchases pass through unverified.
            val kindPurchases = if (isVerificationEnabled && productIds.isNotEmpty()) {
                val (detailsResult, detailsList) = context.billingClient().queryProductDetails(productIds, kind)
                val detailsError = when {
                    detailsResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                        val error = UserCanceledError
                        logMessage(context.logger(), TAG, functionName, "error=$error operation=$operation")
                        BillingOutcome(error)
                    }
                    detailsResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ->
                        handleError(NetworkError, functionName, operation)
                    detailsResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                        handleError(UnavailableError, functionName, operation)
                    detailsResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                        handleError(UnavailableError, functionName, operation)
                    detailsResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                        handleError(AlreadyOwnedError, functionName, operation)
                    detailsResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                        handleError(NotOwnedError, functionName, operation)
                    detailsResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                        handleError(DisconnectedError, functionName, operation)
                    detailsResult.responseCode != BillingClient.BillingResponseCode.OK ->
                        handleError(
                            errorFromResult(detailsResult, "$functionName, ${kind.billingType}, query products"),
                            functionName,
                            operation
                        )
                    else -> null
                }
                if (detailsError != null) {
                    return detailsError
                }
                // detailsList may be null even after an OK response, in which case products is
                // null too.
                val products = detailsList?.mapNotNull { productFrom(it, null, kind) }
                // A purchase is kept when none of its matched products verifies as
                // InvalidVerification. Products without details are skipped. For example, with
                // products [a, b] and details only for a, just a is verified. With no details at
                // all, all() runs on an empty list and returns true, so the purchase stays.
                confirmedPurchases.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { verifyPurchase(purchase, it) != InvalidVerification }
                }
            }
            else {
                confirmedPurchases
            }
            // Subscription purchases land in subscriptionPurchases, and purchases of any other
            // kind are stored as in-app.
            if (kind == ProductKind.Subscription) {
                subscriptionPurchases = kindPurchases
            }
            else {
                inAppPurchases = kindPurchases
            }
        }
        // In-app results are reduced to product ids, one entry per product of each purchase.
        val inAppProductIds = inAppPurchases.map { it.products }.flatten()
        // Each subscription purchase expands to one SubscriptionPurchase per product. For example,
        // a purchase of [x, y] with token t yields two entries that share t and its purchase time,
        // converted from milliseconds to a Duration.
        val subscriptions = subscriptionPurchases.map { purchase ->
            purchase.products.map { productId ->
                SubscriptionPurchase(productId, purchase.purchaseTime.milliseconds, purchase.purchaseToken)
            }
        }.flatten()
        return BillingOutcome(PurchasedProducts(inAppProductIds, subscriptions))
    }

    /**
     * Returns null when verification is disabled, which the filter above treats as not invalid.
     * Otherwise it hands the product's price amount and currency and its id to the context's
     * verifier, along with the purchase's token, signature and original JSON.
     */
    suspend fun verifyPurchase(purchase: Purchase, product: Product): VerificationResult? {
        if (isVerificationEnabled) {
            return context.purchaseVerifier().verify(
                product.price.amount,
                product.price.currency,
                product.id,
                purchase.purchaseToken,
                purchase.signature,
                purchase.originalJson
            )
        }
        else {
            return null
        }
    }

    /**
     * Takes (type, transactionId), while the worker and confirmPurchaseInternal take
     * (transactionId, type), so call sites must keep this order straight.
     */
    suspend fun confirmPurchase(type: PurchaseType, transactionId: String): BillingOutcome {
        val functionName = "confirmPurchase"
        val operation = "accept"
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                confirmPurchaseWorker(transactionId, type)
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun confirmPurchaseWorker(transactionId: String, type: PurchaseType): BillingOutcome {
        return confirmPurchaseInternal(transactionId, type)
    }

    /**
     * This method is public, so calling it directly skips the switch to the work dispatcher and
     * the exception wrapping that confirmPurchase provides.
     */
    suspend fun confirmPurchaseInternal(transactionId: String, type: PurchaseType): BillingOutcome {
        val functionName = "confirmPurchaseInternal"
        val operation = "accept"
        logMessage(context.logger(), TAG, "confirmPurchaseInternal", "transactionId=$transactionId type=${type.label}")
        // Only purchases of the kind mapped from type are queried, so a token that belongs to
        // another kind ends in NotOwnedError below.
        val (purchasesResult, purchasesList) = context.billingClient().queryPurchases(productKindOf(type))
        val purchasesError = when {
            purchasesResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                logMessage(context.logger(), TAG, functionName, "error=$error operation=$operation")
                BillingOutcome(error)
            }
            purchasesResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ->
                handleError(NetworkError, functionName, operation)
            purchasesResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                handleError(UnavailableError, functionName, operation)
            purchasesResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                handleError(UnavailableError, functionName, operation)
            purchasesResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                handleError(AlreadyOwnedError, functionName, operation)
            purchasesResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                handleError(NotOwnedError, functionName, operation)
            purchasesResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                handleError(DisconnectedError, functionName, operation)
            purchasesResult.responseCode != BillingClient.BillingResponseCode.OK ->
                handleError(
                    errorFromResult(purchasesResult, "$functionName, $transactionId, query purchases"),
                    functionName,
                    operation
                )
            else -> null
        }
        if (purchasesError != null) {
            return purchasesError
        }
        // transactionId is matched against the Play purchase token; no other field identifies the
        // purchase.
        val purchase = purchasesList.firstOrNull { it.purchaseToken == transactionId }
        if (purchase == null) {
            return handleError(NotOwnedError, functionName, operation)
        }
        // A pending purchase is reported as NotOwnedError and is never consumed or acknowledged.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return handleError(NotOwnedError, functionName, operation)
        }
        // A consumable is consumed, the other purchase types are acknowledged.
        val acceptResult = when (type) {
            // The consume path does not check isAcknowledged, so an acknowledged purchase of this
            // type is still sent for consumption.
            PurchaseType.Consumable -> context.billingClient().consumePurchase(transactionId)
            PurchaseType.NonConsumable, PurchaseType.Subscription -> {
                // An already acknowledged purchase returns AlreadyOwnedError without calling
                // acknowledgePurchase, so a repeated confirmation reports an error, not success.
                if (purchase.isAcknowledged) {
                    logMessage(
                        context.logger(),
                        TAG,
                        functionName,
                        "The product has already been acknowledged ($transactionId)"
                    )
                    return handleError(AlreadyOwnedError, functionName, operation)
                }
                context.billingClient().acknowledgePurchase(transactionId)
            }
        }
        // The consume or acknowledge response goes through the same code mapping as the query,
        // with the transaction id added to the context of unmapped errors.
        val acceptError = when {
            acceptResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                logMessage(context.logger(), TAG, functionName, "error=$error operation=$operation")
                BillingOutcome(error)
            }
            acceptResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ->
                handleError(NetworkError, functionName, operation)
            acceptResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                handleError(UnavailableError, functionName, operation)
            acceptResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                handleError(UnavailableError, functionName, operation)
            acceptResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                handleError(AlreadyOwnedError, functionName, operation)
            acceptResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                handleError(NotOwnedError, functionName, operation)
            acceptResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                handleError(DisconnectedError, functionName, operation)
            acceptResult.responseCode != BillingClient.BillingResponseCode.OK ->
                handleError(
                    errorFromResult(acceptResult, "$functionName, $transactionId, accept purchase"),
                    functionName,
                    operation
                )
            else -> null
        }
        if (acceptError != null) {
            return acceptError
        }
        // true is returned only after the purchase was found, was PURCHASED, and the consume or
        // acknowledge call answered OK; the confirmation is recorded for restore and retry.
        context.confirmationStore().saveConfirmation(ConfirmationData(transactionId, type))
        return BillingOutcome(true)
    }

    /**
     * Follows the same dispatcher switch, cancellation rethrow and GeneralError mapping as the
     * other entry points, with "purchase" as both function and operation label.
     */
    suspend fun purchase(
        offer: ProductOffer,
        backgroundId: String?,
        bannerId: PurchasePlacement?,
        ad: String?,
        sessionId: String?
    ): BillingOutcome {
        val functionName = "purchase"
        val operation = "purchase"
        val result: Result<BillingOutcome> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                purchaseWorker(offer, backgroundId, bannerId, ad, sessionId)
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logException(context.logger(), TAG, functionName, result.exceptionOrNull())
        val error = GeneralError("$functionName, exception: ${result.exceptionOrNull()?.message}")
        return handleError(error, functionName, operation)
    }

    private suspend fun purchaseWorker(
        offer: ProductOffer,
        backgroundId: String?,
        bannerId: PurchasePlacement?,
        ad: String?,
        sessionId: String?
    ): BillingOutcome {
        // Play's listener gives the flow's answer; a flow that fails to launch answers at once.
        val answer = context.newPurchaseAnswer()
        val launchResult = context.billingClient().launchPurchaseFlow(context.activity, offer)
        val purchaseResult = if (launchResult.responseCode == BillingClient.BillingResponseCode.OK) {
            answer.await()
        }
        else {
            launchResult
        }
        return purchaseError(purchaseResult, "purchase", "purchase") ?: BillingOutcome(true)
    }

    // Maps a non-OK purchase flow answer as the other calls map theirs; null for OK.
    private fun purchaseError(result: BillingResult, functionName: String, operation: String): BillingOutcome? {
        return when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> null
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                logMessage(context.logger(), TAG, functionName, "error=$UserCanceledError operation=$operation")
                BillingOutcome(UserCanceledError)
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, functionName, operation)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(UnavailableError, functionName, operation)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(AlreadyOwnedError, functionName, operation)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> handleError(NotOwnedError, functionName, operation)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> handleError(DisconnectedError, functionName, operation)
            else -> handleError(errorFromResult(result, "$functionName, launch billing flow"), functionName, operation)
        }
    }

    /**
     * Differs from the other entry points on failure: an exception is logged and becomes
     * RetryFailed, with no GeneralError and no call to handleError.
     */
    suspend fun retryFailedConfirmations(confirmationData: ConfirmationData): RetryResult {
        val functionName = "retryFailedConfirmations"
        val result: Result<RetryResult> = try {
            Result.success(withContext(context.dispatchers().workContext) {
                retryFailedConfirmationsWorker(confirmationData)
            })
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            Result.failure(e)
        }
        val exception = result.exceptionOrNull()
        if (exception != null) {
            logException(context.logger(), TAG, functionName, exception)
        }
        return if (exception != null) RetryFailed else result.getOrThrow()
    }

    private suspend fun retryFailedConfirmationsWorker(confirmationData: ConfirmationData): RetryResult {
        val outcome = confirmPurchaseInternal(confirmationData.transactionId, confirmationData.type)
        return RetryResult(outcome.error == null)
    }

    companion object {
        /**
         * Every log call in this class uses this tag, so all billing messages from this processor
         * share it.
         */
        private const val TAG = "GoogleBilling"
    }
}
