package com.obsatec.android.utils

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.IronSource

/**
 * Rewarded videos before playback. An ad is offered only where the build shows ads
 * (AppSettings.isShowAds(): never in local or TV builds) and the ad SDK has one loaded; otherwise
 * the caller opens the player at once.
 */
object AdsUtils {
    @JvmStatic
    fun isRewardedVideo(context: Context?): Boolean {
        if (context == null || !AppSettings.isShowAds()) return false
        return IronSource.isRewardedVideoAvailable()
    }

    /**
     * The outcome, a failed show included, reaches the RewardedVideoListener that the caller set
     * on IronSource.
     */
    @JvmStatic
    fun showRewardedVideo(activity: Activity?, placementName: String) {
        if (activity == null || !AppSettings.isShowAds()) return
        IronSource.showRewardedVideo(placementName)
    }
}
