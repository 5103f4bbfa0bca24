package com.obsatec.android

import android.app.Application
import com.obsatec.android.receivers.SchedulerReceiver

/**
 * The application class. At start it sets the scheduling alarms; the torrent engine starts lazily
 * on first use, and the screens set themselves up.
 */
class MediaGetApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        SchedulerReceiver.setAlarms(this)
    }

    companion object {
        /** The running application, for code that has no context at hand (TorrentEngine.getInstance()). */
        @JvmStatic
        var instance: MediaGetApplication? = null
            private set

        /** True only for a developer's local build; such builds show no ads (AppSettings.isShowAds). */
        const val IS_LOCAL_BUILD = false
    }
}
