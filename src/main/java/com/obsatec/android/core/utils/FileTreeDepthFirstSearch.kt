package com.obsatec.android.core.utils

import com.obsatec.android.core.filetree.FileTree

/**
 * Finds the file with a given torrent file index by walking the tree depth first.
 */
class FileTreeDepthFirstSearch<F : FileTree<F>> {

    fun find(node: F?, index: Int): F? {
        node ?: return null
        if (node.isFile) return if (node.index == index) node else null
        for (child in node.children) {
            find(child, index)?.let { return it }
        }
        return null
    }
}
