package com.obsatec.android.core

import java.io.Serializable
import org.libtorrent4j.Priority

/**
 * What the add screen asks the engine to add: the source (a .torrent file path, or the magnet
 * link when fromMagnet), the info-hash, the name, one priority per file (empty: not known yet),
 * the download folder, and the sequential and paused flags.
 */
class AddTorrentParams(
    val source: String,
    val fromMagnet: Boolean,
    val sha1hash: String,
    val name: String?,
    val filePriorities: List<Priority>,
    val pathToDownload: String,
    val sequentialDownload: Boolean,
    val addPaused: Boolean
) : Serializable
