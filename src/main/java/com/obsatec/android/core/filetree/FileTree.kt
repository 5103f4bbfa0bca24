package com.obsatec.android.core.filetree

import java.io.Serializable

/**
 * The tree shared by BencodeFileTree and TorrentContentFileTree. A directory's size is the sum of
 * its children; paths are relative to the root (whose name is empty): a directory's path ends with
 * "/", for example "Movies/S1/", and a file's does not, "Movies/S1/e1.mkv". The constructor links
 * the node to its parent for navigation only; addChild puts it into the parent's children.
 */
abstract class FileTree<F : FileTree<F>>(
    override val index: Int,
    override val name: String,
    private val length: Long,
    override val type: Int,
    var parent: F?
) : FileNode, Serializable {

    private val childMap = LinkedHashMap<String, F>()

    val isFile: Boolean
        get() = type == FileNode.Type.FILE

    val children: List<F>
        get() = ArrayList(childMap.values)

    val childrenCount: Int
        get() = childMap.size

    val path: String
        get() = (parent?.path ?: "") + name + if (isFile || parent == null && name.isEmpty()) "" else "/"

    fun addChild(child: F) {
        childMap[child.name] = child
    }

    fun getChild(name: String): F? = childMap[name]

    fun size(): Long = if (isFile) length else childMap.values.sumOf { it.size() }

    fun fileSize(): Long = size()

    override fun toString(): String = path
}
