package com.obsatec.android.core.utils

import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.filetree.BencodeFileTree
import com.obsatec.android.core.filetree.FileNode

object BencodeFileTreeUtils {

    /** Builds the tree under a root with an empty name from the files' paths ("a/b/c.mkv"). */
    @JvmStatic
    fun buildFileTree(files: List<BencodeFileItem>?): BencodeFileTree {
        val root = BencodeFileTree("", 0L, FileNode.Type.DIR)
        files?.forEach { file ->
            val parts = FileTreeUtils.splitPath(file.path)
            var dir = root
            parts.forEachIndexed { i, part ->
                dir = if (i == parts.size - 1) {
                    BencodeFileTree(file.index, part, file.size, FileNode.Type.FILE, dir).also { dir.addChild(it) }
                } else {
                    dir.getChild(part) ?: BencodeFileTree(part, 0L, FileNode.Type.DIR, dir).also { dir.addChild(it) }
                }
            }
        }
        return root
    }

    /** The files (no directories) below the node. */
    @JvmStatic
    fun getFiles(node: BencodeFileTree?): List<BencodeFileTree> = FileTreeUtils.files(node)
}
