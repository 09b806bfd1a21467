// Stand-in for the Play billing client (not served here). There is no Play Store: the
// connection ends as BILLING_UNAVAILABLE, and nothing is ever bought. Purchase reads its fields
// from the purchase JSON, as the real one does, so test code can hand one to a listener.
package com.android.billingclient.api

import android.content.Context
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val purchaseState: Int
        get() = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else json.optInt("purchaseState", 1)
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOfNotNull(json.optString("productId").ifEmpty { null })
    val purchaseToken: String
        get() = json.optString("token", json.optString("purchaseToken"))
    val isAcknowledged: Boolean
        get() = json.optBoolean("acknowledged", true)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /**
     * The stub calls back at once, inside startConnection, whereas the real client reports setup
     * only after binding to the Play service.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no Play Store"))
    }

    /**
     * params is ignored; the real client sends the acknowledgement for the token to Play.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no Play Store"))
    }

    /**
     * productType is ignored and no purchases are returned, where the real client queries owned
     * purchases of that type.
     */
    fun queryPurchasesAsync(productType: String, responseListener: PurchasesResponseListener) {
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no Play Store"), emptyList())
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
