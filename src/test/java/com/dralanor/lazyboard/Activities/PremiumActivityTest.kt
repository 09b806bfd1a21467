/*
 * Checks that PremiumActivity shows the store's plans and reacts to purchases, under Robolectric,
 * against the Purchases shared instance. The setup hands that instance three products and wraps
 * its shipped purchase flow so each attempt is counted before delegating. The teardown puts back
 * the empty product list, the shipped flow and MyApplication's global premium flags, because all
 * of them live on singletons that outlast a test. Each test opens the activity, drains the main
 * looper, then reads the bound views, the latest toast or dialog, the premium flags or a local
 * broadcast.
 */
package com.dralanor.lazyboard.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.PremiumPlan
import com.dralanor.lazyboard.MyApplication
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.GoogleStoreProduct
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    /**
     * A singleton: a product list or purchase flow set on it outlives the test, which is why reset
     * restores both.
     */
    private val purchases = Purchases.sharedInstance
    /**
     * Captured when the test instance is constructed, before handProducts swaps the flow, so the
     * wrapper can delegate to it and reset can put it back.
     */
    private val shippedFlow = purchases.purchaseFlow
    /**
     * Counts calls that reach the purchase flow; JUnit builds a new test instance per test method,
     * so each test starts at zero.
     */
    private var attempts = 0

    /**
     * A null unit gives a product with no period, the one the activity labels Lifetime.
     */
    private fun product(id: String, price: String, micros: Long, unit: Period.Unit?) =
        GoogleStoreProduct(id, Price(price, micros, "USD"), unit?.let { Period(1, it) })

    @Before
    fun handProducts() {
        // Micros are the price times one million, e.g. $12.00 is 12_000_000.
        purchases.storeProducts = listOf(
            product("com.lazyboard.monthly_subscription", "$2.00", 2_000_000, Period.Unit.MONTH),
            product("com.lazyboard.yearly_subscription", "$12.00", 12_000_000, Period.Unit.YEAR),
            product("go_premium", "$30.00", 30_000_000, null)
        )
        // Counts the attempt, then runs the shipped flow, so the unpaid tests see its real
        // outcome.
        purchases.purchaseFlow = { params, callback -> attempts++; shippedFlow(params, callback) }
    }

    @After
    fun reset() {
        purchases.storeProducts = emptyList()
        purchases.purchaseFlow = shippedFlow
        // These flags are global, so without this a paid test would leave Pro on for the next
        // test.
        MyApplication.isPro = false
        MyApplication.premiumPlan = null
    }

    private fun open(): PremiumActivity = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun plansShowTheStorePricesAndTheYearlyRowSelected() {
        val content = open().getBinding().content
        assertEquals("$2.00\nMonth", content.monthlyPlanPrice.text.toString())
        assertEquals("$12.00\nYear", content.yearlyPlanPrice.text.toString())
        assertEquals("$30.00\nLifetime", content.lifetimePlanPrice.text.toString())
        // Twelve months at $2.00 cost $24.00, and the yearly $12.00 is half of that, hence 50%.
        assertEquals("Save 50%", content.yearlySaveTextView.text.toString())
        assertEquals("Monthly plan", content.monthlyPlanTitle.text.toString())
        assertTrue(content.yearlySubscriptionButton.isSelected)
        assertFalse(content.monthlySubscriptionButton.isSelected || content.lifetimeSubscriptionButton.isSelected)
    }

    @Test
    fun withoutAStoreThePlansShowItsError() {
        // Cleared before open, so every price row shows the store error while the titles keep
        // their text.
        purchases.storeProducts = emptyList()
        val content = open().getBinding().content
        assertEquals("The store is not available", content.monthlyPlanPrice.text.toString())
        assertEquals("The store is not available", content.lifetimePlanPrice.text.toString())
        assertEquals("Yearly plan", content.yearlyPlanTitle.text.toString())
    }

    @Test
    fun anUnpaidPurchaseLeavesPremiumOffAndTheButtonsLive() {
        val activity = open()
        val content = activity.getBinding().content
        content.monthlySubscriptionButton.performClick()
        assertEquals(1, attempts)
        assertTrue(content.monthlySubscriptionButton.isSelected)
        assertFalse(MyApplication.isPro)
        // The shipped flow ends without a purchase; the activity reports it by toast, hides the
        // progress bar and leaves restore enabled.
        assertEquals("The store is not available", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.getBinding().progressBar.visibility)
        assertTrue(content.restoreButton.isEnabled)
        // A second click that reaches the flow again shows the buttons were not left locked.
        content.monthlySubscriptionButton.performClick()
        assertEquals(2, attempts)
        assertFalse(MyApplication.isPro)
    }

    @Test
    fun aPaidPurchaseSetsPremiumAndThePlanAndTellsTheKeysList() {
        // test-only: the store completes the purchase and grants the "pro" entitlement
        purchases.purchaseFlow = { params, callback ->
            val id = params.storeProduct.id
            callback.onCompleted(com.revenuecat.purchases.models.StoreTransaction(listOf(id)),
                CustomerInfo(mapOf("pro" to EntitlementInfo("pro", true, id))))
        }
        var told = 0
        val activity = open()
        // Listens for the action the activity sends after a paid purchase; told counts the
        // deliveries.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { told++ }
        }, IntentFilter("notify_keys_adapter"))
        activity.getBinding().content.lifetimeSubscriptionButton.performClick()
        // LocalBroadcastManager delivers on the main looper, so this idle is needed before told is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MyApplication.isPro)
        assertEquals(PremiumPlan.Pro, MyApplication.premiumPlan)
        assertEquals(1, told)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restoreWithNothingBoughtLeavesPremiumOff() {
        val activity = open()
        activity.getBinding().content.restoreButton.performClick()
        assertFalse(MyApplication.isPro)
        // With nothing bought no entitlement is granted, so the flag stays off and the button is
        // usable again.
        assertTrue(activity.getBinding().content.restoreButton.isEnabled)
    }
}
