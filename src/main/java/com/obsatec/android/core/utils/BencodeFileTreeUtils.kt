package com.obsatec.android.core.utils

import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.filetree.BencodeFileTree
import com.obsatec.android.core.filetree.FileNode

object BencodeFileTreeUtils {

    /** Builds the tree under a root with an empty name from the files' paths ("a/b/c.mkv"). */
    @JvmStatic
    fun buildFileTree(files: List<BencodeFileItem>?): BencodeFileTree =
        FileTreeUtils.buildTree(BencodeFileTree("", 0L, FileNode.Type.DIR), files,
            { name, parent -> BencodeFileTree(name, 0L, FileNode.Type.DIR, parent) },
            { item, name, parent -> BencodeFileTree(item.index, name, item.size, FileNode.Type.FILE, parent) })

    /** The files (no directories) below the node. */
    @JvmStatic
    fun getFiles(node: BencodeFileTree?): List<BencodeFileTree> = FileTreeUtils.files(node)
}
