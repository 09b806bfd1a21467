// Stand-in for RevenueCat's Play Store product (not served here).
package com.revenuecat.purchases.models

class GoogleStoreProduct(val productId: String, override val price: Price, override val period: Period?) : StoreProduct {
    override val id: String get() = productId
}

val StoreProduct.googleProduct: GoogleStoreProduct?
    get() = this as? GoogleStoreProduct
