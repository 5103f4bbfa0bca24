package com.obsatec.android.utils

import android.content.Context
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.calvotor.common_lib.utils.SnackbarUtils
import java.io.File

object Utils2 {

    /** The largest file that FAT32 can hold: 4 GiB less one byte. */
    private const val FAT32_MAX_FILE_SIZE = 0xFFFFFFFFL

    interface YesNoCallback {
        fun yes()
        fun no()
    }

    /**
     * True when the folder exists and can be written to; otherwise says so (a permission denied
     * snackbar) and gives false.
     */
    @JvmStatic
    fun checkCanWrite(context: Context?, path: String?): Boolean {
        val dir = path?.let { File(it) }
        val canWrite = dir != null && dir.isDirectory && dir.canWrite()
        if (!canWrite && context != null) {
            SnackbarUtils.show(context, R.string.permission_denied)
        }
        return canWrite
    }

    /**
     * Answers yes at once, unless the folder lies on a FAT file system and the largest file is too
     * big for it: then the user is asked whether to go on.
     */
    @JvmStatic
    fun checkFileSystem(context: Context?, path: String?, maxFileSize: Long, callback: YesNoCallback) {
        if (context == null || maxFileSize <= FAT32_MAX_FILE_SIZE || !isFat(path)) {
            callback.yes()
            return
        }
        AlertActivity.show(
            context,
            context.getString(R.string.shell_fat_title),
            context.getString(R.string.shell_fat_message, Utils.calculateSize(context, maxFileSize)),
            listOf(context.getString(R.string.shell_fat_continue), context.getString(R.string.cancel)),
            -1
        ) {
            if (it == 0) callback.yes() else callback.no()
        }
    }

    /** Whether the mount that holds path (the longest mount point above it) is FAT, from /proc/mounts. */
    private fun isFat(path: String?): Boolean {
        path ?: return false
        return try {
            val target = File(path).canonicalPath
            var best = ""
            var type = ""
            File("/proc/mounts").forEachLine { line ->
                val parts = line.split(" ")
                if (parts.size >= 3) {
                    val mountPoint = parts[1].replace("\\040", " ")
                    val inside = target == mountPoint || target.startsWith(mountPoint.trimEnd('/') + "/")
                    if (inside && mountPoint.length >= best.length) {
                        best = mountPoint
                        type = parts[2]
                    }
                }
            }
            type == "vfat" || type == "msdos" || type == "fat"
        } catch (e: Throwable) {
            false
        }
    }
}
