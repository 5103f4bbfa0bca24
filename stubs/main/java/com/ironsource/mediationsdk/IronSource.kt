/*
 * A stand-in for the IronSource mediation SDK's IronSource class, because that SDK is not served
 * by any registry this project can reach. It holds the listener and never has an ad: a rewarded
 * video is never available, and asking to show one reports a failed show to the listener.
 */
package com.ironsource.mediationsdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.RewardedVideoListener

object IronSource {
    private var rewardedVideoListener: RewardedVideoListener? = null

    @JvmStatic
    fun setRewardedVideoListener(listener: RewardedVideoListener?) {
        rewardedVideoListener = listener
    }

    /** No ad network answers here, so no rewarded video is ever loaded. */
    @JvmStatic
    fun isRewardedVideoAvailable(): Boolean = false

    @JvmStatic
    fun showRewardedVideo(placementName: String?) {
        rewardedVideoListener?.onRewardedVideoAdShowFailed(
            IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show for placement $placementName")
        )
    }
}
