// Stand-in for RevenueCat (not served here): a subscription period, with only its unit.
package com.revenuecat.purchases.models

class Period(val value: Int, val unit: Unit) {
    enum class Unit { DAY, WEEK, MONTH, YEAR, UNKNOWN }
}
