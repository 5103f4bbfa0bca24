package com.obsatec.android.core

/**
 * Keys and types of the bundles the engine posts through TorrentTaskServiceReceiver: TYPE holds a
 * Type, TORRENT_ID the torrent concerned, META_INFO (MAGNET_FETCHED) the fetched TorrentMetaInfo.
 */
object TorrentStateMsg {
    const val TYPE = "TYPE"
    const val TORRENT_ID = "TORRENT_ID"
    const val META_INFO = "META_INFO"

    enum class Type {
        TORRENT_ADDED,
        TORRENT_REMOVED,
        UPDATE_TORRENT,
        UPDATE_TORRENTS,
        MAGNET_FETCHED
    }
}
