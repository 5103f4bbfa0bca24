/*
 * Turns flat torrent file paths into a tree of nodes, and flattens a tree back to its files. The
 * helpers are generic over the node type, so each tree kind passes its own node factories.
 * buildTree fills in the given root and returns it, and files walks the tree depth first.
 */
package com.obsatec.android.core.utils

import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.filetree.FileTree

internal object FileTreeUtils {

    /** Builds the tree under [root] from the files' paths ("a/b/c.mkv"); [dir] and [file] make the nodes. */
    fun <F : FileTree<F>> buildTree(root: F, files: List<BencodeFileItem>?, dir: (String, F) -> F,
                                    file: (BencodeFileItem, String, F) -> F): F {
        files?.forEach { item ->
            val parts = splitPath(item.path)
            var parent = root
            // The last part always becomes a new file node, even when a child of that name exists,
            // while each earlier part reuses a matching child or adds a directory.
            parts.forEachIndexed { i, part ->
                parent = if (i == parts.size - 1) file(item, part, parent).also { parent.addChild(it) }
                else parent.getChild(part) ?: dir(part, parent).also { parent.addChild(it) }
            }
        }
        return root
    }

    /**
     * "/a\\b//c.mkv" gives [a, b, c.mkv].
     */
    fun splitPath(path: String): List<String> = path.split('/', '\\').filter { it.isNotEmpty() }

    fun <F : FileTree<F>> files(node: F?): List<F> {
        node ?: return emptyList()
        if (node.isFile) return listOf(node)
        val result = ArrayList<F>()
        node.children.forEach { result += files(it) }
        return result
    }
}
