package com.obsatec.android.core.filetree

/**
 * The file tree of an added torrent: each file has its priority, selection state, bytes received
 * and availability. A directory reports what its files add up to.
 */
class TorrentContentFileTree(
    index: Int,
    name: String,
    size: Long,
    type: Int,
    parent: TorrentContentFileTree?
) : FileTree<TorrentContentFileTree>(index, name, size, type, parent) {

    constructor(name: String, size: Long, type: Int) : this(-1, name, size, type, null)

    constructor(name: String, size: Long, type: Int, parent: TorrentContentFileTree?) : this(-1, name, size, type, parent)

    /** DISABLED is a wanted file whose checkbox the user did not set; it counts as selected. */
    enum class SelectState { SELECTED, UNSELECTED, DISABLED }

    private var state = SelectState.UNSELECTED
    private var priority = FilePriority(FilePriority.Type.IGNORE)
    private var received = 0L
    private var fileAvailability = 0.0

    /** A directory's state is the common state of its children, or SELECTED when they differ but some are. */
    val selectState: SelectState
        get() {
            if (isFile || childrenCount == 0) return state
            val states = children.map { it.selectState }.toSet()
            return if (states.size == 1) states.first() else SelectState.SELECTED
        }

    /** Sets the state of this node and of everything below it. */
    fun select(state: SelectState) {
        this.state = state
        children.forEach { it.select(state) }
    }

    /** A directory's priority is its children's when they agree, else MIXED. */
    val filePriority: FilePriority
        get() {
            if (isFile || childrenCount == 0) return priority
            val priorities = children.map { it.filePriority }.toSet()
            return if (priorities.size == 1) priorities.first() else FilePriority(FilePriority.Type.MIXED)
        }

    /** Sets the priority of this node and of every file below it. */
    fun setPriority(priority: FilePriority) {
        this.priority = priority
        children.forEach { it.setPriority(priority) }
    }

    var receivedBytes: Long
        get() = if (isFile) received else children.sumOf { it.receivedBytes }
        set(value) {
            received = value
        }

    /** Copies of the file among the peers; a directory is as available as its least available file. */
    var availability: Double
        get() = if (isFile || childrenCount == 0) fileAvailability else children.minOf { it.availability }
        set(value) {
            fileAvailability = value
        }

    fun selectedFileSize(): Long =
        if (isFile) (if (state != SelectState.UNSELECTED) size() else 0L) else children.sumOf { it.selectedFileSize() }
}
