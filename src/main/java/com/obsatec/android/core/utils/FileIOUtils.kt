package com.obsatec.android.core.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

object FileIOUtils {

    /** A new, not yet created file in the app's cache folder, named with the postfix (".torrent"). */
    @JvmStatic
    fun makeTempFile(context: Context, postfix: String): File {
        val dir = File(context.cacheDir, "temp").apply { mkdirs() }
        return File(dir, UUID.randomUUID().toString() + postfix)
    }

    /** Copies what a content URI holds into the file. */
    @JvmStatic
    fun copyContentURIToFile(context: Context, uri: Uri, file: File) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
    }
}
