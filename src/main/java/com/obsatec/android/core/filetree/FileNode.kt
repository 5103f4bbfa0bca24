package com.obsatec.android.core.filetree

/**
 * A node of a torrent's file tree: a file (with its index in the torrent) or a directory.
 */
interface FileNode {
    val index: Int
    val name: String
    val type: Int

    object Type {
        const val DIR = 0
        const val FILE = 1
    }
}
