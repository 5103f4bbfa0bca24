package com.obsatec.android.view

import com.obsatec.android.adapters.TorrentListItem

object TorrentViewHolder {

    /** What a downloads row asks of its screen. */
    interface Delegate {
        fun isSelectedMode(): Boolean
        fun onItemClicked(position: Int, item: TorrentListItem)
        fun onItemLongClicked(position: Int, item: TorrentListItem): Boolean
        /** Returns the torrent's new paused state. */
        fun onPauseButtonClicked(position: Int, item: TorrentListItem): Boolean
        fun onDeleteButtonClicked(position: Int, item: TorrentListItem?)
    }
}
