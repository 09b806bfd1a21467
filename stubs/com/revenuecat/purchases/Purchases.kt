// Stand-in for RevenueCat's Purchases SDK (not served here). There is no store and no account:
// the customer has no active entitlement, the store sells nothing (a products query ends in its
// error) and a purchase ends as not completed. Test code may replace `customerInfo`, hand
// `storeProducts` or replace `purchaseFlow`.
package com.revenuecat.purchases

import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct

class EntitlementInfo(val identifier: String, val isActive: Boolean, val productIdentifier: String)

class CustomerInfo(val entitlements: Map<String, EntitlementInfo> = emptyMap())

class PurchasesError(val code: Int, val message: String)

class Purchases private constructor() {
    /** what the (absent) server knows of this customer: nothing paid */
    var customerInfo: CustomerInfo = CustomerInfo()

    /** what the (absent) store sells: nothing */
    var storeProducts: List<StoreProduct> = emptyList()

    /** the (absent) store's purchase sheet: it can't open, so the purchase is not completed */
    var purchaseFlow: (PurchaseParams, PurchaseCallback) -> Unit = { _, callback ->
        callback.onError(PurchasesError(STORE_PROBLEM, "The store is not available"), false)
    }

    fun getCustomerInfo(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
        onSuccess(customerInfo)
    }

    fun getProducts(productIds: List<String>, callback: GetStoreProductsCallback) {
        val found = storeProducts.filter { it.id in productIds }
        if (found.isEmpty()) callback.onError(PurchasesError(STORE_PROBLEM, "The store is not available"))
        else callback.onReceived(found)
    }

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) = purchaseFlow(purchaseParams, callback)

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo)

    companion object {
        const val STORE_PROBLEM = 2

        @JvmStatic
        val sharedInstance: Purchases = Purchases()
    }
}

fun Purchases.getCustomerInfoWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo) -> Unit
) = getCustomerInfo(onError, onSuccess)
