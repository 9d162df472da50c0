/*
 * Stand-ins for Google Play Billing's request parameters, with only the builder calls this SDK
 * makes; each builder here is the parameters object itself.
 */
package com.android.billingclient.api

class QueryProductDetailsParams private constructor() {
    var productList = emptyList<Product>()
        private set

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = this

    class Product private constructor() {
        var productId = ""
            private set
        var productType = ""
            private set

        fun setProductId(productId: String) = apply { this.productId = productId }

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams private constructor() {
    var productType = ""
        private set

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class ConsumeParams private constructor() {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = this

    companion object {
        fun newBuilder() = ConsumeParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingFlowParams private constructor() {
    var productDetailsParamsList = emptyList<ProductDetailsParams>()
        private set

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun build() = this

    class ProductDetailsParams private constructor() {
        lateinit var productDetails: ProductDetails
            private set

        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

        /**
         * The offer token is dropped in this stub, while Play's builder keeps it to choose which
         * subscription offer the flow sells.
         */
        fun setOfferToken(offerToken: String) = this

        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}
