package com.obsatec.android.utils

import androidx.annotation.StringRes
import com.obsatec.android.R

/**
 * The app's subscription products (watching without ads), by their store ids.
 */
enum class Subscription(val id: String, @StringRes val title: Int) {
    MONTH("subscription_month", R.string.settings_subscription_month),
    YEAR("subscription_year", R.string.settings_subscription_year);

    companion object {
        @JvmStatic
        fun getAll(): List<Subscription> = values().toList()
    }
}
