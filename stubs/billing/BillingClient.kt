// Stand-in for Google Play Billing Library 1.x (not served; only 4.x+ is, with another API):
// a client that connects, answers with no purchases and never completes a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Connects at once and answers as for a user who has paid nothing: no purchase history, SKU
 * details made from the asked SKU ids, and a purchase flow that ends as cancelled.
 * Purchases come only from [purchases], which is empty and is filled only by tests.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(listener)
    }

    companion object {
        /** Purchases the store knows of; empty, so nothing is bought. Only tests add to it. */
        internal val purchases: MutableList<Purchase> = ArrayList()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }

    /** Answers arrive later on the main thread, as the store's would. */
    private fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun startConnection(listener: BillingClientStateListener) {
        answer { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.map { SkuDetails(it) }.toMutableList()
        answer { listener.onSkuDetailsResponse(BillingResponse.OK, details) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val history = synchronized(purchases) { ArrayList(purchases) }
        answer { listener.onPurchaseHistoryResponse(BillingResponse.OK, history) }
    }

    /**
     * The flow ends as cancelled by the user, unless [purchases] holds a purchase of the asked SKU,
     * which is then reported as bought.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val bought = synchronized(purchases) { purchases.filter { it.sku == params.sku }.toMutableList() }
        answer {
            if (bought.isEmpty()) {
                listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            } else {
                listener?.onPurchasesUpdated(BillingResponse.OK, bought)
            }
        }
        return BillingResponse.OK
    }
}
