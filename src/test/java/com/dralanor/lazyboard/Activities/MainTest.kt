/*
 * Drives Main and the screens it leads to under Robolectric: onboarding on first launch, the
 * bottom navigation's pages, the installing steps, and how purchases and entitlements set premium.
 * Activities are built with Robolectric, their views are clicked, and started activities are read
 * back from the shadows. MyApplication's premium fields and the Purchases customer info are
 * static, so reset() clears them after each test. Preferences are committed before an activity is
 * built, so it reads them on creation.
 */
package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import app.common.PremiumPlan
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        // Without this, a test that grants premium would leave it set for the next one.
        MyApplication.isPro = false
        MyApplication.premiumPlan = null
        Purchases.sharedInstance.customerInfo = CustomerInfo()
    }

    /**
     * Written synchronously, so the next Main built skips onboarding.
     */
    private fun seenOnboarding() =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_OPEN_ONBOARDING_SEEN", true).commit()

    /**
     * Runs the tasks already due on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstOpenShowsOnboardingThenMainOnInstallingPage() {
        val first = Robolectric.buildActivity(Main::class.java).setup().get()
        // Without the onboarding flag, Main finishes at once and starts OnboardingActivity.
        assertTrue(first.isFinishing)
        val started = shadowOf(first).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, started.component!!.className)

        // Built from the very intent Main started.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, started).setup().get()
        val primary = onboarding.findViewById<Button>(R.id.onboardingPrimaryButton)
        val indicator = onboarding.findViewById<TextView>(R.id.pageIndicatorTextView)
        assertEquals("1 of 3", indicator.text.toString())
        primary.performClick()
        // Two clicks go from page 1 to page 3, where the primary button shows the start label.
        primary.performClick()
        assertEquals("3 of 3", indicator.text.toString())
        assertEquals(context.getString(R.string.first_onboarding_start), primary.text.toString())
        // The third click finishes onboarding and starts Main.
        primary.performClick()
        assertTrue(onboarding.isFinishing)
        val main = shadowOf(onboarding).nextStartedActivity
        assertEquals(Main::class.java.name, main.component!!.className)

        val activity = Robolectric.buildActivity(Main::class.java, main).setup().get()
        idle()
        assertFalse(activity.isFinishing)
        // The Main started by onboarding lands on pager index 2, the installing page, with its
        // title.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewpager2).currentItem)
        assertEquals(context.getString(R.string.installing_amp_using), activity.supportActionBar!!.title)

        // A later open goes straight to Main, on the first page.
        val again = Robolectric.buildActivity(Main::class.java).setup().get()
        assertFalse(again.isFinishing)
        // Nothing is started, so the first pass left onboarding marked as done.
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(0, again.findViewById<ViewPager2>(R.id.viewpager2).currentItem)
        assertEquals(context.getString(R.string.keys), again.supportActionBar!!.title)
    }

    @Test
    fun bottomNavigationSwitchesPagesAndTitlesAndSurvivesRecreation() {
        seenOnboarding()
        val controller = Robolectric.buildActivity(Main::class.java).setup()
        val activity = controller.get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Selecting a nav item moves the ViewPager2 and sets the action bar title; settings is
        // index 3.
        nav.selectedItemId = R.id.navigation_settings
        idle()
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.viewpager2).currentItem)
        assertEquals(context.getString(R.string.settings), activity.supportActionBar!!.title)
        nav.selectedItemId = R.id.navigation_preview
        idle()
        assertEquals(context.getString(R.string.title_activity_previewctivity), activity.supportActionBar!!.title)

        // recreate() rebuilds the activity from saved state; the preview page, index 1, and its
        // nav item must come back.
        val recreated = controller.recreate().get()
        idle()
        assertEquals(1, recreated.findViewById<ViewPager2>(R.id.viewpager2).currentItem)
        assertEquals(R.id.navigation_preview, recreated.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
    }

    @Test
    fun installingPageOpensInputMethodSettingsAndStepsThrough() {
        seenOnboarding()
        // With this flag on, Main opens on the installing page whose action, next and previous
        // views are used below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SHOW_INSTALLING_SCREEN", true).commit()
        val activity = Robolectric.buildActivity(Main::class.java).setup().get()
        idle()
        val action = activity.findViewById<Button>(R.id.action)
        // Step 1's action opens the system input-method settings.
        action.performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Next moves to step 2 of 3, with its own action label.
        activity.findViewById<android.view.View>(R.id.next).performClick()
        assertEquals(context.getString(R.string.select_input_method), action.text.toString())
        assertEquals("2/3", activity.findViewById<TextView>(R.id.perPage).text.toString())
        activity.findViewById<android.view.View>(R.id.previous).performClick()
        assertEquals(context.getString(R.string.step1), activity.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun premiumComesOnlyFromAPaidLifetimePurchaseOrAnActiveProEntitlement() {
        seenOnboarding()
        val controller = Robolectric.buildActivity(Main::class.java).setup()
        val activity = controller.get()
        // The stand-ins as shipped: nothing is paid.
        assertFalse(MyApplication.isPro)

        val lifetime = context.getString(R.string.in_app_identifier)
        // A lifetime purchase whose JSON state is 4; the test expects it to grant nothing.
        val pending = Purchase("""{"productIds":["$lifetime"],"purchaseState":4,"purchaseToken":"t"}""", "")
        activity.onPurchasesUpdated(BillingResult(0), listOf(pending))
        assertFalse(MyApplication.isPro)
        // Even bought, the monthly product grants nothing through this billing callback; only the
        // lifetime product does below.
        val monthly = Purchase("""{"productIds":["${context.getString(R.string.in_app_monthly_identifier)}"],"purchaseState":0}""", "")
        activity.onPurchasesUpdated(BillingResult(0), listOf(monthly))
        assertFalse(MyApplication.isPro)

        val received = ArrayList<Intent>()
        // Collects every "notify_keys_adapter" broadcast so the grant below can be counted.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(
            object : android.content.BroadcastReceiver() {
                override fun onReceive(c: android.content.Context, intent: Intent) { received.add(intent) }
            }, android.content.IntentFilter("notify_keys_adapter"))
        // The lifetime product with state 0, not yet acknowledged.
        val paid = Purchase("""{"productIds":["$lifetime"],"purchaseState":0,"purchaseToken":"t","acknowledged":false}""", "")
        activity.onPurchasesUpdated(BillingResult(0), listOf(paid))
        // LocalBroadcastManager delivers on the main looper, so the idle comes before counting;
        // exactly one broadcast is expected.
        idle()
        assertTrue(MyApplication.isPro)
        assertEquals(PremiumPlan.Pro, MyApplication.premiumPlan)
        assertEquals(1, received.size)

        // the subscriptions that the premium screen sells give their own plan
        for ((product, plan) in listOf(ProductIds.list[0] to PremiumPlan.Monthly, ProductIds.list[1] to PremiumPlan.Yearly)) {
            // Cleared each round so only the resume below can set it again.
            MyApplication.isPro = false
            // An active "pro" entitlement tied to the given product.
            Purchases.sharedInstance.customerInfo = CustomerInfo(mapOf("pro" to EntitlementInfo("pro", true, product)))
            // Pausing and resuming makes Main check entitlements again; the plan follows the
            // product: list[0] Monthly, list[1] Yearly.
            controller.pause().resume()
            assertTrue(MyApplication.isPro)
            assertEquals(plan, MyApplication.premiumPlan)
        }
    }
}
