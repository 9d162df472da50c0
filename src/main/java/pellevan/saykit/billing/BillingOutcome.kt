/*
 * What the billing calls give back: an outcome holding either the call's value or a BillingError,
 * the retry and verification results, the confirmation record, and the log helpers.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingResult

data class BillingOutcome(val value: Any) {
    val error: BillingError? get() = value as? BillingError
}

sealed class BillingError

data class GeneralError(val message: String) : BillingError()

/** A Play response code that has no error of its own, with Play's debug message. */
data class ResponseError(val responseCode: Int, val message: String) : BillingError()

data object UserCanceledError : BillingError()

data object NetworkError : BillingError()

data object UnavailableError : BillingError()

data object AlreadyOwnedError : BillingError()

data object NotOwnedError : BillingError()

data object DisconnectedError : BillingError()

internal fun errorFromResult(result: BillingResult, context: String): BillingError {
    return ResponseError(result.responseCode, "$context: ${result.debugMessage}")
}

open class RetryResult(val isSuccess: Boolean)

/** The RetryResult of a retry that threw. */
object RetryFailed : RetryResult(false)

sealed interface VerificationResult

data object InvalidVerification : VerificationResult

data class ConfirmationData(val transactionId: String, val type: PurchaseType)

internal fun logMessage(logger: BillingLogger, tag: String, functionName: String, message: String) {
    logger.info(tag, "$functionName: $message")
}

internal fun logException(logger: BillingLogger, tag: String, functionName: String, throwable: Throwable?) {
    logger.error(tag, "$functionName: exception", throwable)
}
