package com.obsatec.android.core.filetree

/**
 * The file tree of a torrent that is not added yet (the add screen): each file is selected or not.
 */
class BencodeFileTree(
    index: Int,
    name: String,
    size: Long,
    type: Int,
    parent: BencodeFileTree?
) : FileTree<BencodeFileTree>(index, name, size, type, parent) {

    constructor(name: String, size: Long, type: Int) : this(-1, name, size, type, null)

    constructor(name: String, size: Long, type: Int, parent: BencodeFileTree?) : this(-1, name, size, type, parent)

    private var selected = false

    /** A directory is selected when all its children are. */
    val isSelected: Boolean
        get() = if (isFile || childrenCount == 0) selected else children.all { it.isSelected }

    /** Selects or unselects this node and everything below it. */
    fun select(isSelected: Boolean) {
        selected = isSelected
        children.forEach { it.select(isSelected) }
    }

    fun selectedFileSize(): Long =
        if (isFile) (if (selected) size() else 0L) else children.sumOf { it.selectedFileSize() }

    /**
     * Bytes of the selected files that are already downloaded. A tree built from metadata alone
     * has nothing downloaded, so this is the sum over no bytes.
     */
    fun completedFileSize(): Long = if (isFile) 0L else children.sumOf { it.completedFileSize() }

    /** The size of the largest selected file, or max when that is larger. */
    fun maxFileSize(max: Long): Long =
        if (isFile) (if (selected) maxOf(max, size()) else max) else children.fold(max) { m, child -> child.maxFileSize(m) }
}
