// Stand-in for Google Play Billing Library 1.x (not served): query and purchase-flow parameters,
// SKU details and purchases.
package com.android.billingclient.api

/** Every SKU here is a subscription, so the SKU type given to the builders changes nothing. */
class SkuDetailsParams private constructor(val skusList: List<String>) {
    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder = this

        fun build(): SkuDetailsParams = SkuDetailsParams(skusList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val sku: String?) {
    class Builder internal constructor() {
        private var sku: String? = null

        fun setSku(sku: String): Builder {
            this.sku = sku
            return this
        }

        fun setType(type: String): Builder = this

        fun build(): BillingFlowParams = BillingFlowParams(sku)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/**
 * Details of one SKU. With no store to ask, the texts are made from the SKU id: the title and
 * price from its last dot-separated part, the description from the whole id.
 */
class SkuDetails internal constructor(val sku: String) {
    val title: String = sku.substringAfterLast('.')
    val price: String = sku.substringAfterLast('.')
    val description: String = sku
    val introductoryPrice: String = ""
}

class Purchase(val sku: String, val purchaseToken: String, val originalJson: String)
