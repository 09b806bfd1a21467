// Stand-in for RevenueCat's product models (not served here): a product of the store, its price
// and billing period, and a finished purchase.
package com.revenuecat.purchases.models

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

interface StoreProduct {
    val id: String
    val price: Price
    val period: Period?
}

class StoreTransaction(val productIds: List<String>)
