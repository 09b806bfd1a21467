package com.dralanor.lazyboard

import android.app.Application
import app.common.PremiumPlan

class MyApplication : Application() {
    companion object {
        /** premium: set only by Main's billing and RevenueCat paths */
        @JvmField
        var isPro: Boolean = false
        /** phrases plus photos, for the free limit */
        @JvmField
        var phrasesCount: Int = 0
        @JvmField
        var premiumPlan: PremiumPlan? = null
    }
}
