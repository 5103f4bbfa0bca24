package com.obsatec.android.core

import android.content.Context
import com.obsatec.android.adapters.TorrentListItem
import com.obsatec.android.core.stateparcel.AdvanceStateParcel
import org.libtorrent4j.Priority

/**
 * What the screens ask of the torrent engine. Calls without a context use the engine that
 * TorrentEngine.getInstance(context) started.
 */
object TorrentHelper {

    private fun engine(context: Context?): TorrentEngine =
        if (context != null) TorrentEngine.getInstance(context) else TorrentEngine.getInstance()

    /** Adds the torrent; one that is there already is reported as Event.TorrentAlreadyExistEvent. */
    @JvmStatic
    fun addTorrent(context: Context?, params: AddTorrentParams) {
        engine(context).addTorrent(params)
    }

    @JvmStatic
    fun getTorrentMetaInfo(torrentId: String?): TorrentMetaInfo? = engine(null).getTorrentMetaInfo(torrentId)

    @JvmStatic
    fun findTorrentById(torrentId: String?): Torrent? = engine(null).findTorrent(torrentId)

    /**
     * The name, hash and file priorities that the magnet link tells; its metadata is fetched in
     * the background and arrives as a TorrentStateMsg.Type.MAGNET_FETCHED message.
     */
    @JvmStatic
    fun fetchMagnet(uri: String): AddTorrentParams? = engine(null).fetchMagnet(uri)

    @JvmStatic
    fun getTorrentsList(): List<TorrentListItem> = engine(null).getTorrentsList()

    /** Returns the torrent's new paused state. */
    @JvmStatic
    fun pauseResumeTorrent(torrentId: String): Boolean = engine(null).pauseResumeTorrent(torrentId)

    @JvmStatic
    fun deleteTorrents(context: Context?, torrentIds: List<String>, withFiles: Boolean) {
        engine(context).deleteTorrents(torrentIds, withFiles)
    }

    /** Throws FreeSpaceException when the download folder lacks the space the files need. */
    @JvmStatic
    fun changeFilesPriority(context: Context?, torrentId: String, priorities: Array<Priority?>) {
        engine(context).changeFilesPriority(torrentId, priorities)
    }

    @JvmStatic
    fun setSequentialDownload(context: Context?, torrentId: String, isSequential: Boolean) {
        engine(context).setSequentialDownload(torrentId, isSequential)
    }

    @JvmStatic
    fun makeAdvancedState(torrentId: String?): AdvanceStateParcel? = engine(null).makeAdvancedState(torrentId)
}
