/*
 * initialize asks RevenueCat once and asynchronously, so isPremium changes only when the callback
 * runs; a read made right after the call still sees the earlier value.
 */
package com.app.flowlauncher.billing

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith

/** The app's premium status: whether RevenueCat reports an active entitlement. */
object PremiumStatusManager {
    /** False until a purchase is seen; an error leaves it as it is. */
    @Volatile
    var isPremium = false
        private set

    /** Call after Purchases.configure. */
    fun initialize() {
        Purchases.sharedInstance.getCustomerInfoWith { isPremium = it.entitlements.active.isNotEmpty() }
    }
}
