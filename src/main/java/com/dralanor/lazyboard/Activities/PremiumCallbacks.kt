/*
 * Connects the premium screen to RevenueCat. PremiumClickListener either asks the activity to buy
 * a product or runs a restore. ProductsCallback fills each plan row with its texts and store price
 * and works out the yearly saving. PurchaseResultCallback clears the loading state, then either
 * records the plan and broadcasts notify_keys_adapter or shows a toast. Product ids and plans are
 * tied together by their order in ProductIds.list and by planType.
 */
package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.PremiumPlan
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.googleProduct
import com.revenuecat.purchases.restorePurchasesWith

/** The products PremiumActivity sells: monthly, yearly and lifetime. */
object ProductIds {
    /**
     * Order matters: which 1 to 3 and the saving calculation pick entries by index.
     */
    @JvmField
    val list = listOf("com.lazyboard.monthly_subscription", "com.lazyboard.yearly_subscription", "go_premium")

    /** the plan type PremiumActivity gives a product id */
    fun planType(productId: String?) = when (productId) {
        "go_premium" -> "lifetime"
        "com.lazyboard.monthly_subscription" -> "monthly"
        else -> "yearly"
    }
}

/** Taps on the premium screen: 0 restores purchases; 1, 2 and 3 buy the monthly, yearly and lifetime plan. */
class PremiumClickListener(private val activity: PremiumActivity, private val which: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A nonzero which buys list[which - 1]; for example, 2 buys the yearly subscription.
        if (which != 0) return activity.purchasePlan(ProductIds.list[which - 1])
        activity.setLoading(true)
        // Both restore outcomes go through PurchaseResultCallback, errors as kind 0 and success as
        // kind 1, so loading is cleared either way.
        Purchases.sharedInstance.restorePurchasesWith({ PurchaseResultCallback(activity, "", 0).invoke(it, false) }) {
            // With no pro entitlement, planType(null) gives yearly, but the result callback then
            // finds no active pro and shows the error toast.
            val productId = it.entitlements["pro"]?.productIdentifier
            PurchaseResultCallback(activity, ProductIds.planType(productId), 1).invoke(null, it)
        }
    }
}

/** Fills the plan rows with the store's prices, or shows the store's error in them. */
class ProductsCallback(private val activity: PremiumActivity) : GetStoreProductsCallback {
    private val content get() = activity.getBinding().content

    override fun onReceived(storeProducts: List<StoreProduct>) {
        for (product in storeProducts) {
            val id = product.googleProduct?.productId ?: product.id
            activity.products[id] = product
            val (title, subtitle) = when (ProductIds.planType(id)) {
                "monthly" -> R.string.monthly_plan to R.string.monthly_plan_subtitle
                "lifetime" -> R.string.lifetime_plan to R.string.lifetime_plan_subtitle
                else -> R.string.yearly_plan to R.string.yearly_plan_subtitle
            }
            activity.setPlanTexts(id, activity.getString(title), activity.getString(subtitle), activity.buildPriceLabel(product, id))
        }
        val monthly = activity.products[ProductIds.list[0]]?.price?.amountMicros ?: 0
        val yearly = activity.products[ProductIds.list[1]]?.price?.amountMicros ?: 0
        // The saving is shown only when both prices are known and a year costs less than twelve
        // months. For example, monthly 4990000 and yearly 29990000 micros give 100 - 2999000000 /
        // 59880000 = 100 - 50 = 50 percent, with integer division.
        if (monthly > 0 && yearly in 1 until 12 * monthly) {
            content.yearlySaveTextView.text = activity.getString(R.string.save_percent, 100 - yearly * 100 / (12 * monthly))
        }
    }

    override fun onError(error: PurchasesError) {
        activity.purchaseMessage = error.message
        content.monthlyPlanPrice.text = error.message
        content.yearlyPlanPrice.text = error.message
        content.lifetimePlanPrice.text = error.message
    }
}

/**
 * The end of a purchase: [kind] 0 is RevenueCat's onError (error, userCancelled), 1 its onSuccess
 * (transaction, customer). Premium comes only with the active "pro" entitlement.
 */
class PurchaseResultCallback(private val activity: PremiumActivity, private val planType: String, private val kind: Int) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        activity.purchaseRequested = false
        activity.setLoading(false)
        // A successful call still shows the error toast unless the pro entitlement is active.
        if (kind == 1 && (second as CustomerInfo).entitlements["pro"]?.isActive == true) {
            MyApplication.isPro = true
            MyApplication.premiumPlan = when (planType) {
                "lifetime" -> PremiumPlan.Pro
                "monthly" -> PremiumPlan.Monthly
                else -> PremiumPlan.Yearly
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("notify_keys_adapter"))
            activity.showSuccessDialog()
        } else {
            // On kind 0, first is the PurchasesError; on restore success it is null, so the
            // generic message is shown.
            val message = (first as? PurchasesError)?.message ?: activity.getString(R.string.there_is_an_error)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
