// Stand-in for RevenueCat's Purchases SDK (not served here). There is no store and no account:
// the customer has no active entitlement. Test code may replace `customerInfo`.
package com.revenuecat.purchases

class EntitlementInfo(val identifier: String, val isActive: Boolean, val productIdentifier: String)

class CustomerInfo(val entitlements: Map<String, EntitlementInfo> = emptyMap())

class PurchasesError(val code: Int, val message: String)

class Purchases private constructor() {
    /** what the (absent) server knows of this customer: nothing paid */
    var customerInfo: CustomerInfo = CustomerInfo()

    fun getCustomerInfo(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
        onSuccess(customerInfo)
    }

    companion object {
        @JvmStatic
        val sharedInstance: Purchases = Purchases()
    }
}

fun Purchases.getCustomerInfoWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo) -> Unit
) = getCustomerInfo(onError, onSuccess)
