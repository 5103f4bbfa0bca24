/*
 * A stand-in for the IronSource SDK's RewardedVideoListener, because that SDK is not served by any
 * registry this project can reach. These are the rewarded-video events the app listens to.
 */
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

interface RewardedVideoListener {
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAvailabilityChanged(available: Boolean)
    fun onRewardedVideoAdStarted()
    fun onRewardedVideoAdEnded()
    fun onRewardedVideoAdRewarded(placement: Placement)
    fun onRewardedVideoAdShowFailed(ironSourceError: IronSourceError)
    fun onRewardedVideoAdClicked(placement: Placement)
}
