/*
 * Base of the billing components: holds the BillingContext and turns an error into a logged
 * BillingOutcome.
 */
package pellevan.saykit.billing

abstract class BillingComponent(
    protected val context: BillingContext,
) {
    val isVerificationEnabled: Boolean
        get() = context.isVerificationEnabled

    protected fun handleError(error: BillingError, functionName: String, operation: String): BillingOutcome {
        logMessage(context.logger(), "Billing", functionName, "error=$error operation=$operation")
        return BillingOutcome(error)
    }
}
