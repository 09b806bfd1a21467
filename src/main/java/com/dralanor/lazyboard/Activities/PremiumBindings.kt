package com.dralanor.lazyboard.Activities

import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

/** The views of activity_premium, found by PremiumActivity.onCreate. */
class ActivityBinding(
    @JvmField val root: CoordinatorLayout, @JvmField val content: ContentPremiumBinding,
    @JvmField val progressBar: ProgressBar, @JvmField val toolbar: Toolbar
)

/** The views of content_premium: the three plan rows and the restore button. */
class ContentPremiumBinding(
    @JvmField val root: LinearLayoutCompat,
    @JvmField val lifetimePlanPrice: AppCompatTextView, @JvmField val lifetimePlanSubtitle: AppCompatTextView,
    @JvmField val lifetimePlanTitle: AppCompatTextView, @JvmField val lifetimeSubscriptionButton: LinearLayoutCompat,
    @JvmField val monthlyPlanPrice: AppCompatTextView, @JvmField val monthlyPlanSubtitle: AppCompatTextView,
    @JvmField val monthlyPlanTitle: AppCompatTextView, @JvmField val monthlySubscriptionButton: LinearLayoutCompat,
    @JvmField val restoreButton: AppCompatTextView,
    @JvmField val yearlyPlanPrice: AppCompatTextView, @JvmField val yearlyPlanSubtitle: AppCompatTextView,
    @JvmField val yearlyPlanTitle: AppCompatTextView, @JvmField val yearlySaveTextView: AppCompatTextView,
    @JvmField val yearlySubscriptionButton: LinearLayoutCompat
)
