package com.obsatec.android

import android.app.Application

/**
 * The application class. Nothing has to run at start: the torrent engine starts lazily on first
 * use, and the screens set themselves up.
 */
class MediaGetApplication : Application() {

    companion object {
        /** True only for a developer's local build; such builds show no ads (AppSettings.isShowAds). */
        const val IS_LOCAL_BUILD = false
    }
}
