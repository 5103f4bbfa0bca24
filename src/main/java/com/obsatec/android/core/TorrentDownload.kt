package com.obsatec.android.core

import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentHandle

/**
 * A torrent running in the engine's session (TorrentEngine.getTask), for views that draw its
 * pieces.
 */
class TorrentDownload internal constructor(private val handle: TorrentHandle) {

    /** One entry per piece: true when the piece is downloaded. Empty while the metadata is missing. */
    fun pieces(): BooleanArray {
        val count = handle.torrentFile()?.numPieces() ?: return BooleanArray(0)
        val status = handle.status(TorrentHandle.QUERY_PIECES)
        val bits = status.pieces()
        return BooleanArray(count) { if (it < bits.size()) bits.getBit(it) else status.isSeeding }
    }

    /** One priority per piece (IGNORE for pieces of skipped files). */
    fun piecePriorities(): Array<Priority> = handle.piecePriorities()
}
