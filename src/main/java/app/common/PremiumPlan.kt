/*
 * The premium plans a purchase can set; "lifetime" maps to Pro.
 */
package app.common

enum class PremiumPlan { Monthly, Yearly, Pro }
