package com.obsatec.android.core

import java.io.Serializable
import org.libtorrent4j.Priority

/**
 * A torrent as TorrentStorage keeps it: id (the info-hash in hex), name, download folder, one
 * priority per file, the sequential and paused flags, the magnet link it was added from (null for
 * a .torrent file) and when it was added.
 */
class Torrent(
    val id: String,
    var name: String,
    var downloadPath: String,
    var filePriorities: List<Priority>,
    var isSequentialDownload: Boolean = false,
    var isPaused: Boolean = false,
    var source: String? = null,
    var dateAdded: Long = System.currentTimeMillis()
) : Serializable
