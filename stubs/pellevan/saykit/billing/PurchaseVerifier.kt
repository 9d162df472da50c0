/*
 * Stand-in for the purchase verification service (which can't be had here): it answers unpaid, so
 * every purchase verifies as InvalidVerification.
 */
package pellevan.saykit.billing

class PurchaseVerifier {
    fun verify(
        amount: Double,
        currency: String,
        productId: String,
        purchaseToken: String,
        signature: String,
        originalJson: String,
    ): VerificationResult = InvalidVerification
}
