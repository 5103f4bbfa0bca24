package com.obsatec.android.core.utils

import com.obsatec.android.core.filetree.FileTree

internal object FileTreeUtils {

    fun splitPath(path: String): List<String> = path.split('/', '\\').filter { it.isNotEmpty() }

    fun <F : FileTree<F>> files(node: F?): List<F> {
        node ?: return emptyList()
        if (node.isFile) return listOf(node)
        val result = ArrayList<F>()
        node.children.forEach { result += files(it) }
        return result
    }
}
