package com.obsatec.android.core.utils

import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.filetree.TorrentContentFileTree

object TorrentContentFileTreeUtils {

    /** Builds the tree under a root with an empty name from the files' paths ("a/b/c.mkv"). */
    @JvmStatic
    fun buildFileTree(files: List<BencodeFileItem>?): TorrentContentFileTree {
        val root = TorrentContentFileTree("", 0L, FileNode.Type.DIR)
        files?.forEach { file ->
            val parts = FileTreeUtils.splitPath(file.path)
            var dir = root
            parts.forEachIndexed { i, part ->
                dir = if (i == parts.size - 1) {
                    TorrentContentFileTree(file.index, part, file.size, FileNode.Type.FILE, dir).also { dir.addChild(it) }
                } else {
                    dir.getChild(part) ?: TorrentContentFileTree(part, 0L, FileNode.Type.DIR, dir).also { dir.addChild(it) }
                }
            }
        }
        return root
    }

    /** The files (no directories) below the node. */
    @JvmStatic
    fun getFiles(node: TorrentContentFileTree?): List<TorrentContentFileTree> = FileTreeUtils.files(node)

    /** The files below the node keyed by their torrent file index. */
    @JvmStatic
    fun getFilesAsMap(node: TorrentContentFileTree?): Map<Int, TorrentContentFileTree> =
        FileTreeUtils.files(node).associateBy { it.index }
}
