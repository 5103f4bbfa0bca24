package com.obsatec.android.fragments

/**
 * Holds the HeavyInstanceStorage tag under which the torrent files screen keeps its file tree.
 */
class DetailTorrentFilesFragment {
    companion object {
        const val HEAVY_STATE_TAG = "DetailTorrentFilesFragment.HEAVY_STATE"
    }
}
