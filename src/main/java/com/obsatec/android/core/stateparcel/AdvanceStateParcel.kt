package com.obsatec.android.core.stateparcel

/**
 * Per-file state of a torrent, indexed by file index: bytes received and availability (copies
 * among the connected peers, counting this one).
 */
class AdvanceStateParcel(
    val torrentId: String,
    val filesReceivedBytes: LongArray,
    val filesAvailability: DoubleArray
)
