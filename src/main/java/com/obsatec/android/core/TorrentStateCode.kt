/*
 * Lists the states a torrent can report, from unknown through paused.
 */
package com.obsatec.android.core

enum class TorrentStateCode {
    UNKNOWN,
    ERROR,
    CHECKING,
    DOWNLOADING_METADATA,
    DOWNLOADING,
    FINISHED,
    SEEDING,
    PAUSED
}
