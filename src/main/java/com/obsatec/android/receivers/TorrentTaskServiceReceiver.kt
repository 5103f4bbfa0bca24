package com.obsatec.android.receivers

import android.os.Bundle
import org.greenrobot.eventbus.EventBus

/**
 * The engine's state messages (bundles keyed as TorrentStateMsg says) go out on an event bus of
 * their own, so only the screens that register a Callback receive them.
 */
class TorrentTaskServiceReceiver private constructor() {

    /** Implementations annotate onReceive with @Subscribe. */
    interface Callback {
        fun onReceive(bundle: Bundle?)
    }

    private val eventBus: EventBus = EventBus.builder()
        .logNoSubscriberMessages(false)
        .sendNoSubscriberEvent(false)
        .build()

    fun isRegistered(callback: Callback): Boolean = eventBus.isRegistered(callback)

    fun register(callback: Callback) {
        eventBus.register(callback)
    }

    fun unregister(callback: Callback) {
        eventBus.unregister(callback)
    }

    fun post(bundle: Bundle) {
        eventBus.post(bundle)
    }

    companion object {
        private val instance = TorrentTaskServiceReceiver()

        @JvmStatic
        fun getInstance(): TorrentTaskServiceReceiver = instance
    }
}
