package com.dralanor.lazyboard.Activities

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.Purchase
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import unnamed.AcknowledgeParams
import unnamed.ActivityUtils
import unnamed.AppSetup
import unnamed.BillingBuilder
import unnamed.BillingConnection
import unnamed.BillingOutcome
import unnamed.BroadcastManager
import unnamed.CompatActivity
import unnamed.ConnectionListener
import unnamed.ConnectorTask
import unnamed.EventLogger
import unnamed.EventParams
import unnamed.InAppReviewManager
import unnamed.InsetsRequester
import unnamed.IntHolder
import unnamed.KeyValue
import unnamed.MainCallbacks
import unnamed.MainThreadHandler
import unnamed.PageCallback
import unnamed.PagesAdapter
import unnamed.PendingPurchaseOptions
import unnamed.PlayExecutors
import unnamed.PlayLogger
import unnamed.PlayTask
import unnamed.PreferenceNames
import unnamed.PurchasesListener
import unnamed.ReceiverRecord
import unnamed.ResultListener
import unnamed.ReviewCompleteListener
import unnamed.ReviewDetails
import unnamed.ReviewDetailsImpl
import unnamed.ReviewErrors
import unnamed.ReviewInfoCallback
import unnamed.ReviewRequestException
import unnamed.ReviewResultReceiver
import unnamed.ReviewService
import unnamed.TaggedRecord
import unnamed.TaskFactory
import unnamed.TaskSource
import unnamed.WindowInsetsSupport

class Main : CompatActivity(), PurchasesListener {

    lateinit var billingClient: BillingConnection
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var manager: InAppReviewManager
    var reviewInfo: ReviewDetails? = null
    var inAppIds: List<String> = emptyList()
    var bottomNav: BottomNavigationView? = null
    var viewPager: ViewPager2? = null

    companion object {
        const val DEFAULT_PAGE = 0
    }

    fun sendBroadcastIntent() {
        MyApplication.isPro = true
        val intent = Intent("notify_keys_adapter")
        val broadcastManager = BroadcastManager.getInstance(this@Main)
        // Deliver the intent to the local receivers whose filters match it
        synchronized(broadcastManager.receivers as HashMap<*, *>) {
            val action = intent.action
            val type = intent.resolveTypeIfNeeded((broadcastManager.appContext as Context).contentResolver)
            val data = intent.data
            val scheme = intent.scheme
            val categories = intent.categories
            val debug = (intent.flags and Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0
            if (debug) {
                Log.v("LocalBroadcastManager", "Resolving type $type scheme $scheme of intent $intent")
            }
            val entries = (broadcastManager.actions as HashMap<String?, ArrayList<*>?>)[intent.action]
            if (entries != null) {
                if (debug) {
                    Log.v("LocalBroadcastManager", "Action list: $entries")
                }
                var receivers: ArrayList<ReceiverRecord>? = null
                for (index in 0 until entries.size) {
                    val record = entries[index] as ReceiverRecord
                    if (debug) {
                        Log.v("LocalBroadcastManager", "Matching against filter " + record.filter)
                    }
                    if (record.broadcasting) {
                        if (debug) {
                            Log.v("LocalBroadcastManager", "  Filter's target already added")
                        }
                    } else {
                        val match = record.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager")
                        if (match >= 0) {
                            if (debug) {
                                Log.v("LocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match))
                            }
                            if (receivers == null) {
                                receivers = ArrayList()
                            }
                            receivers.add(record)
                            record.broadcasting = true
                        } else if (debug) {
                            val reason = when (match) {
                                -4 -> "category"
                                -3 -> "action"
                                -2 -> "data"
                                -1 -> "type"
                                else -> "unknown reason"
                            }
                            Log.v("LocalBroadcastManager", "  Filter did not match: $reason")
                        }
                    }
                }
                if (receivers != null) {
                    for (index in 0 until receivers.size) {
                        receivers[index].broadcasting = false
                    }
                    (broadcastManager.pendingBroadcasts as ArrayList<Any>).add(TaggedRecord(intent, 6, receivers))
                    val handler = broadcastManager.handler as MainThreadHandler
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1)
                    }
                }
            }
        }
    }

    fun handlePurchase(purchase: Purchase) {
        if (purchase.c.optInt("purchaseState", 1) != 4) {
            if (purchase.a.contains(inAppIds.first())) {
                sendBroadcastIntent()
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    val params = AcknowledgeParams()
                    params.purchaseToken = purchase.a()
                    billingClient.acknowledge(params, ResultListener(4))
                }
            }
        }
        val attr = if (MyApplication.isPro) "Yes, He is" else "No :("
        firebaseAnalytics.setUserProperty("android_is_pro_user", attr)
    }

    fun selectPage(page: Int) {
        viewPager?.c(page.coerceAtMost(3), false)
        updateNavForPage(page.coerceAtMost(3))
    }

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
        val viewModel = (savedInstanceState?.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key"))
        viewModel?.remove("android:support:fragments")

        super.onCreate(savedInstanceState)
        AppSetup.prepare(this)

        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        )

        setContentView(R.layout.activity_main)
        ActivityUtils.configure(this, false)

        inAppIds = listOf(
            getString(R.string.in_app_identifier),
            getString(R.string.in_app_monthly_identifier),
            getString(R.string.in_app_yearly_identifier)
        )

        // Request the review info; fails when the Play Store is not available
        manager = InAppReviewManager(ReviewService(applicationContext ?: this))
        val service = manager.service as ReviewService
        val logger = ReviewService.logger
        logger.log("requestInAppReview (%s)", service.packageName)
        val connector = service.connector
        val reviewTask: PlayTask
        if (connector == null) {
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                Log.e(
                    "PlayCore",
                    PlayLogger.format(logger.tag, "Play Store app is either not installed or not the official version")
                )
            }
            val messages = ReviewErrors.messages
            val message = String.format(
                Locale.getDefault(), "Review Error(%d): %s", -1,
                if (!messages.containsKey(-1)) ""
                else (messages[-1] as String?) +
                        " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" +
                        (ReviewErrors.codeNames[-1] as String?) + ")"
            )
            reviewTask = TaskFactory.failure(ReviewRequestException(Status(-1, message, null, null)))
        } else {
            val source = TaskSource()
            val callback = ReviewInfoCallback(service, source, source)
            connector.handler.post(ConnectorTask(connector, source, source, callback))
            reviewTask = source.task
        }
        reviewTask.addListener(MainCallbacks(this))

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val builder = BillingBuilder(this)
        builder.pendingPurchases = PendingPurchaseOptions(false)
        builder.listener = this
        billingClient = builder.build()
        billingClient.connect(ConnectionListener(19, this))
        viewPager = findViewById<View>(R.id.viewpager2) as? ViewPager2
        bottomNav = findViewById<View>(R.id.nav_view) as? BottomNavigationView

        val container = findViewById<View>(R.id.container)

        WindowInsetsSupport.setApplyListener(container, MainCallbacks(this))
        InsetsRequester.requestApplyInsets(container)

        viewPager?.isSaveEnabled = false
        bottomNav?.setOnItemSelectedListener(MainCallbacks(this))
        // Register the page change callback
        (viewPager!!.m.b as ArrayList<Any>).add(PageCallback(2, this))
        viewPager!!.setAdapter(PagesAdapter(supportFragmentManager, this.lifecycle))

        var requestedPage: Int? = null
        if (savedInstanceState != null) {
            requestedPage = savedInstanceState.getInt("selected_page").coerceAtMost(3)
        }
        if (requestedPage != null) {
            selectPage(requestedPage)
        } else {
            val settings =
                (getSharedPreferences(PreferenceNames.defaultName(this), Context.MODE_PRIVATE))
            if (settings.getBoolean("SHOW_INSTALLING_SCREEN", true)) {
                val editor = settings.edit()
                editor.putBoolean("SHOW_INSTALLING_SCREEN", false)
                editor.apply()
                viewPager?.c(2, false) // which is Installing screen
            }
            updateNavForPage(viewPager?.currentItem ?: 0)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingOutcome,
        purchases: List<Purchase>?
    ) {
        val billingResponse = billingResult.responseCode
        val context = this
        val logger = EventLogger(TaggedRecord(context, 3))
        logger.logEvent(
            firebaseAnalytics, "on_purchases_updated",
            EventParams.of(
                KeyValue(
                    "response_code",
                    billingResult.responseCode.toString()
                )
            )
        )

        if (billingResponse == 0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Purchases.sharedInstance.getCustomerInfoWith {
            // Process changes if successful
            if (it.entitlements["pro"]?.isActive == true) {
                MyApplication.isPro = true
            }
        }

        // In App Review
        val settings =
            (getSharedPreferences(PreferenceNames.defaultName(this), Context.MODE_PRIVATE))
        val askForReview = IntHolder()
        askForReview.value = settings.getInt("ASK_FOR_REVIEW", 0)
        if (askForReview.value == 3) {
            val details = reviewInfo
            if (details != null) {
                val mgr = manager
                val detailsImpl = details as ReviewDetailsImpl
                val flowTask: PlayTask
                if (detailsImpl.noOp) {
                    flowTask = TaskFactory.success(null)
                } else {
                    val intent = Intent(this, PlayCoreDialogWrapperActivity::class.java)
                    intent.putExtra("confirmation_intent", detailsImpl.pendingIntent)
                    intent.putExtra("window_flags", window.decorView.windowSystemUiVisibility)
                    val source = TaskSource()
                    intent.putExtra("result_receiver", ReviewResultReceiver(mgr.handler as Handler, source))
                    startActivity(intent)
                    flowTask = source.task
                }
                flowTask.addListenerOn(PlayExecutors.mainThread, MainCallbacks(this))
                flowTask.addListener(ReviewCompleteListener(askForReview, 7, settings))
            }
        } else {
            askForReview.value++
            val editor = settings.edit()
            editor.putInt(
                "ASK_FOR_REVIEW",
                askForReview.value
            )
            editor.apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("selected_page", viewPager?.currentItem ?: 0)
        super.onSaveInstanceState(outState)
        outState.remove("android:support:fragments")
        val bToRemove = (outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key"))
        bToRemove?.remove("android:support:fragments")
    }
}
