package com.obsatec.android.utils

import com.obsatec.android.core.AddTorrentParams
import org.greenrobot.eventbus.EventBus

/**
 * The app's events, delivered through the default EventBus to the `@Subscribe` methods of
 * registered objects. post and postSticky take an event, or an event class that has a
 * no-argument constructor, for which a new instance is posted.
 */
object Event {

    @JvmStatic
    fun post(event: Any) {
        EventBus.getDefault().post(instance(event))
    }

    /** Kept by the bus for subscribers that register later, until one removes it. */
    @JvmStatic
    fun postSticky(event: Any) {
        EventBus.getDefault().postSticky(instance(event))
    }

    private fun instance(event: Any): Any {
        return if (event is Class<*>) event.getDeclaredConstructor().newInstance() else event
    }

    /** The downloads filter (GlobalStorage.FilterIndex) changed. */
    class FilterChangeEvent

    /** A torrent that is being added is there already. */
    class TorrentAlreadyExistEvent(var torrentId: String? = null)

    /** Add a torrent with these parameters (the add screen closed with Add). */
    class AdsAddTorrentEvent(var params: AddTorrentParams? = null)

    /** The subscription state changed (GlobalStorage.SUB_RECORD_JSON). */
    class SubUpdateEvent

    /** The subscription products' details arrived (GlobalStorage.SKU_DETAILS). */
    class SkusUpdateEvent

    /** Changes to a torrent's settings are to be saved. */
    class SaveTorrentChangesEvent
}
