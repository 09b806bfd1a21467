/*
 * Runs the app's main screen: a ViewPager2 with pages 0 to 3, a bottom navigation bar and the
 * action bar title, all kept in step, plus purchase and review handling. onCreate first sends
 * unfinished onboarding away. It then sets up billing, review info, window insets and the starting
 * page. Both the bar and the pager call updateNavForPage, so whichever one the user touches, the
 * title and the checked item follow. Purchases from the startup query and from onPurchasesUpdated
 * both pass through handlePurchase, which sets the shared MyApplication flags. onResume reads
 * RevenueCat entitlements and counts resumes to time the review prompt.
 */
package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.backup.KeyboardSettings
import app.common.PremiumPlan
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith



class Main : AppCompatActivity(), PurchasesUpdatedListener {

    lateinit var billingClient: BillingClient
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var manager: ReviewManager
    /**
     * Stays null until requestReviewFlow completes successfully; onResume only launches the review
     * flow when it is non-null.
     */
    var reviewInfo: ReviewInfo? = null
    /**
     * The order of the ids matters: index 0 is the Pro product, index 1 is monthly and index 2 is
     * yearly. The list is empty until onCreate fills it, so handlePurchase and planOf need
     * onCreate to have run first.
     */
    var inAppIds: List<String> = emptyList()
    var bottomNav: BottomNavigationView? = null
    var viewPager: ViewPager2? = null

    companion object {
        const val DEFAULT_PAGE = 0
    }

    /**
     * Sets isPro before broadcasting, so receivers that react to "notify_keys_adapter" read the
     * new value.
     */
    fun sendBroadcastIntent() {
        MyApplication.isPro = true
        val intent = Intent("notify_keys_adapter")
        LocalBroadcastManager.getInstance(this@Main).sendBroadcast(intent)
    }

    /**
     * Pending purchases grant nothing, and only the product at inAppIds[0] grants Pro.
     * Acknowledgement is sent only when Play has not acknowledged it yet. The analytics property
     * is written for every purchase, pending ones included, and reflects the current isPro value.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PENDING) {
            if (purchase.products.contains(inAppIds.first())) {
                MyApplication.premiumPlan = PremiumPlan.Pro
                sendBroadcastIntent()
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(params) {}
                }
            }
        }
        val attr = if (MyApplication.isPro) "Yes, He is" else "No :("
        firebaseAnalytics.setUserProperty("android_is_pro_user", attr)
    }

    /**
     * Example: a product id equal to the monthly id gives Monthly, the yearly id gives Yearly, and
     * any other id, the Pro id included, falls through to Pro.
     */
    fun planOf(productId: String) = when (productId) {
        inAppIds[1] -> PremiumPlan.Monthly
        inAppIds[2] -> PremiumPlan.Yearly
        else -> PremiumPlan.Pro
    }

    /**
     * Clamps only from above, so page 7 opens page 3. setCurrentItem with false jumps without
     * animation. It also fires onPageSelected, which repeats the same nav update.
     */
    fun selectPage(page: Int) {
        viewPager?.setCurrentItem(page.coerceAtMost(3), false)
        updateNavForPage(page.coerceAtMost(3))
    }

    /**
     * Negative pages match no branch, so the title and the checked item are left unchanged.
     */
    fun updateNavForPage(page: Int) {
        when (page.coerceAtMost(3)) {
            0 -> {
                this.supportActionBar?.setTitle(getString(R.string.keys))
                bottomNav?.menu?.findItem(R.id.navigation_keys_list)?.isChecked = true
            }
            1 -> {
                this.supportActionBar?.setTitle(getString(R.string.title_activity_previewctivity))
                bottomNav?.menu?.findItem(R.id.navigation_preview)?.isChecked = true
            }
            2 -> {
                this.supportActionBar?.setTitle(getString(R.string.installing_amp_using))
                bottomNav?.menu?.findItem(R.id.navigation_installing_Using)?.isChecked = true
            }
            3 -> {
                this.supportActionBar?.setTitle(getString(R.string.settings))
                bottomNav?.menu?.findItem(R.id.navigation_settings)?.isChecked = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Drop the saved fragment state so the FragmentManager does not restore the fragments
        savedInstanceState?.remove("android:support:fragments")
        // The fragment state is also stored inside the nested saved-state registry bundle, so it
        // is removed there too, before super.onCreate reads it.
        val registryState = (savedInstanceState?.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key"))
        registryState?.remove("android:support:fragments")

        super.onCreate(savedInstanceState)
        // The first open shows the onboarding, which starts Main again when it is done.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIRST_OPEN_ONBOARDING_SEEN", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            // finish and return stop the rest of onCreate, so no views, billing or review objects
            // are set up for this instance.
            finish()
            return
        }

        // Violations on the main thread are only logged and never crash the app.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        )

        setContentView(R.layout.activity_main)

        inAppIds = listOf(
            getString(R.string.in_app_identifier),
            getString(R.string.in_app_monthly_identifier),
            getString(R.string.in_app_yearly_identifier)
        )

        // Request the review info; fails when the Play Store is not available
        manager = ReviewManagerFactory.create(applicationContext ?: this)
        // The request is asynchronous; its result is stored for onResume to use later.
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) reviewInfo = task.result
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Registering this activity as listener routes new purchases to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Runs on each connection, so purchases the user already owns restore Pro on
                    // every launch.
                    billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP) { _, purchases ->
                        purchases.forEach { handlePurchase(it) }
                    }
                }
            }

            // A dropped connection is not retried here.
            override fun onBillingServiceDisconnected() {}
        })
        viewPager = findViewById<View>(R.id.viewpager2) as? ViewPager2
        bottomNav = findViewById<View>(R.id.nav_view) as? BottomNavigationView

        val container = findViewById<View>(R.id.container)

        // The top inset is left at zero while the sides and bottom are padded. Returning the
        // insets unchanged lets child views see them too.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val bars = insets.systemWindowInsets
            view.setPadding(bars.left, 0, bars.right, bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(container)

        // The pager saves no state of its own; the page comes back through "selected_page"
        // instead.
        viewPager?.isSaveEnabled = false
        bottomNav?.setOnItemSelectedListener { item ->
            selectPage(
                when (item.itemId) {
                    R.id.navigation_preview -> 1
                    R.id.navigation_installing_Using -> 2
                    R.id.navigation_settings -> 3
                    else -> 0
                }
            )
            // Returning true marks the tapped item as selected.
            true
        }
        // Register the page change callback
        viewPager!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateNavForPage(position)
        })
        viewPager!!.setAdapter(PagesAdapter(supportFragmentManager, this.lifecycle))

        // On restore, getInt gives 0 if the key is missing. Example of the other path: on the
        // first launch "SHOW_INSTALLING_SCREEN" is absent, so it defaults to true, is stored as
        // false, and page 2 opens. Later launches without saved state start at the pager's current
        // item.
        var requestedPage: Int? = null
        if (savedInstanceState != null) {
            requestedPage = savedInstanceState.getInt("selected_page").coerceAtMost(3)
        }
        if (requestedPage != null) {
            selectPage(requestedPage)
        } else {
            val settings =
                PreferenceManager.getDefaultSharedPreferences(this)
            if (settings.getBoolean("SHOW_INSTALLING_SCREEN", true)) {
                val editor = settings.edit()
                editor.putBoolean("SHOW_INSTALLING_SCREEN", false)
                editor.apply()
                viewPager?.setCurrentItem(2, false) // which is Installing screen
            }
            updateNavForPage(viewPager?.currentItem ?: 0)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the latest one.
        setIntent(intent)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        val billingResponse = billingResult.responseCode
        val context = this
        val logger = KeyboardSettings(context).SettingsActions()
        logger.logEvent(
            firebaseAnalytics, "on_purchases_updated",
            hashMapOf(
                Pair(
                    "response_code",
                    billingResult.responseCode.toString()
                )
            )
        )

        // 0 is BillingResponseCode.OK; on any other code, or a null list, the purchases are
        // ignored.
        if (billingResponse == 0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only ever sets isPro to true here, never back to false. The plan comes from the product
        // id of the "pro" entitlement via planOf.
        Purchases.sharedInstance.getCustomerInfoWith {
            // Process changes if successful
            if (it.entitlements["pro"]?.isActive == true) {
                MyApplication.isPro = true
                MyApplication.premiumPlan = planOf(it.entitlements["pro"]!!.productIdentifier)
            }
        }

        // In App Review
        val settings =
            PreferenceManager.getDefaultSharedPreferences(this)
        // Trace: the stored value goes 0 to 1 to 2 to 3 over three resumes. On the fourth resume
        // it equals 3 and the review flow launches, which stores 4. From then on the else branch
        // keeps counting up, so the prompt never repeats. If reviewInfo is still null, the value
        // stays 3 and the next resume tries again.
        var askForReview = settings.getInt("ASK_FOR_REVIEW", 0)
        if (askForReview == 3) {
            val details = reviewInfo
            if (details != null) {
                manager.launchReviewFlow(this, details).addOnCompleteListener {
                    settings.edit().putInt("ASK_FOR_REVIEW", askForReview + 1).apply()
                }
            }
        } else {
            askForReview++
            val editor = settings.edit()
            editor.putInt(
                "ASK_FOR_REVIEW",
                askForReview
            )
            editor.apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The page is written before super; after super, the fragment state is removed again so it
        // is never restored.
        outState.putInt("selected_page", viewPager?.currentItem ?: 0)
        super.onSaveInstanceState(outState)
        outState.remove("android:support:fragments")
        val registryState = (outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key"))
        registryState?.remove("android:support:fragments")
    }
}
