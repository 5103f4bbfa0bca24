package com.obsatec.android.adapters

import com.obsatec.android.core.TorrentStateCode

/**
 * One row of the downloads list: progress in percent of the wanted bytes, speed in bytes per
 * second, ETA in seconds (-1 when unknown, 0 when nothing is left).
 */
class TorrentListItem(
    val torrentId: String,
    val name: String,
    val stateCode: TorrentStateCode,
    val progress: Int,
    val totalBytes: Long,
    val receivedBytes: Long,
    val downloadSpeed: Long,
    val peers: Int,
    val ETA: Long
)
