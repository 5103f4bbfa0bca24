/*
 * Answers build-variant questions by comparing the BuildConfig.APP_BUILD string, with some answers
 * fixed as constants. Every function is @JvmStatic, so Java callers can use them without going
 * through INSTANCE.
 */
package com.obsatec.android.utils

import android.content.Context
import android.util.Base64
import com.obsatec.android.BuildConfig
import com.obsatec.android.MediaGetApplication
import java.nio.charset.StandardCharsets

object AppSettings {
    private const val IS_MANAGE_EXTERNAL_STORAGE = true
    private const val IS_TV_FULL = true

    @JvmStatic
    fun isYoutube(): Boolean {
        return false
    }

    @JvmStatic
    fun isSandbox(): Boolean {
        return false
    }

    @JvmStatic
    fun isHuawei(): Boolean {
        return BuildConfig.APP_BUILD == "huawei"
    }

    @JvmStatic
    fun isFull(): Boolean {
        // The full, huawei and tv flavors all count as full, and any other value does not.
        return BuildConfig.APP_BUILD == "full" || BuildConfig.APP_BUILD == "huawei" || BuildConfig.APP_BUILD == "tv"
    }

    @JvmStatic
    fun isSubs(context: Context?): Boolean {
        return when {
            // On the google flavor, only a stored billing country code of RU turns subscriptions
            // off. A missing storage instance or code gives null, which still compares unequal and
            // yields true.
            BuildConfig.APP_BUILD == "google" ->
                GlobalStorage.getInstance(context)?.getString(GlobalStorage.BILLING_CLIENT_COUNTRY_CODE) != "RU"
            BuildConfig.APP_BUILD == "huawei" -> true
            else -> false
        }
    }

    @JvmStatic
    fun isShowAds(): Boolean {
        // Ads require both a non-local build and a non-TV flavor.
        return !MediaGetApplication.IS_LOCAL_BUILD && !isTV()
    }

    @JvmStatic
    fun isTV(): Boolean {
        return BuildConfig.APP_BUILD == "tv"
    }

    @JvmStatic
    fun getGoogleApiKey(): String {
        // The embedded Base64 value is decoded as UTF-8 text, and any exception during decoding
        // returns an empty string instead of propagating.
        return try {
            val googleSecret = "QUm1NTE1VsjdUZK6YOTmRuuegLPnX0XneClOFCCWA4hWtydCrGzS"
            String(Base64.decode(googleSecret, Base64.NO_WRAP), StandardCharsets.UTF_8)
        } catch (e: Throwable) {
            ""
        }
    }

    @JvmStatic
    fun isManageExternalStorage() = IS_MANAGE_EXTERNAL_STORAGE
}
