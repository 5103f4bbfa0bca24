package com.obsatec.android.core.utils

import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.filetree.TorrentContentFileTree

object TorrentContentFileTreeUtils {

    /** Builds the tree under a root with an empty name from the files' paths ("a/b/c.mkv"). */
    @JvmStatic
    fun buildFileTree(files: List<BencodeFileItem>?): TorrentContentFileTree =
        FileTreeUtils.buildTree(TorrentContentFileTree("", 0L, FileNode.Type.DIR), files,
            { name, parent -> TorrentContentFileTree(name, 0L, FileNode.Type.DIR, parent) },
            { item, name, parent -> TorrentContentFileTree(item.index, name, item.size, FileNode.Type.FILE, parent) })

    /** The files (no directories) below the node. */
    @JvmStatic
    fun getFiles(node: TorrentContentFileTree?): List<TorrentContentFileTree> = FileTreeUtils.files(node)

    /** The files below the node keyed by their torrent file index. */
    @JvmStatic
    fun getFilesAsMap(node: TorrentContentFileTree?): Map<Int, TorrentContentFileTree> =
        FileTreeUtils.files(node).associateBy { it.index }
}
