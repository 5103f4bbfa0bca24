package com.obsatec.android.core.filetree

import java.io.Serializable
import org.libtorrent4j.Priority

/**
 * A file's download priority as the screens show it (skip, normal, high, or mixed for a folder
 * whose files differ) together with the libtorrent priority it stands for.
 */
class FilePriority : Serializable {

    enum class Type { MIXED, IGNORE, NORMAL, HIGH }

    val type: Type
    val priority: Priority

    constructor(priority: Priority) {
        this.priority = priority
        this.type = when (priority) {
            Priority.IGNORE -> Type.IGNORE
            Priority.TOP_PRIORITY -> Type.HIGH
            else -> Type.NORMAL
        }
    }

    /** MIXED has no libtorrent value of its own; it keeps the normal one. */
    constructor(type: Type) {
        this.type = type
        this.priority = when (type) {
            Type.IGNORE -> Priority.IGNORE
            Type.HIGH -> Priority.TOP_PRIORITY
            Type.NORMAL, Type.MIXED -> Priority.DEFAULT
        }
    }

    override fun equals(other: Any?): Boolean =
        other is FilePriority && other.type == type && other.priority == priority

    override fun hashCode(): Int = type.hashCode() * 31 + priority.hashCode()
}
