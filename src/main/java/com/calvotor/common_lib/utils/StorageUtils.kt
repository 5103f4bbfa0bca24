package com.calvotor.common_lib.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import com.obsatec.android.R
import com.obsatec.android.file.UriUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object StorageUtils {

    /** A storage to download to: its label and the folder chosen on it. */
    class Volume(val name: String, val uri: Uri)

    /** The shared Downloads folder. */
    @JvmStatic
    fun getDefaultDownloadPathStr(context: Context?): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

    /** Whether the path is the shared Downloads folder or lies inside it. */
    @JvmStatic
    fun isDownloads(path: String?): Boolean {
        val downloads = File(getDefaultDownloadPathStr(null)).absoluteFile
        var file: File? = File(path ?: return false).absoluteFile
        while (file != null) {
            if (file == downloads) return true
            file = file.parentFile
        }
        return false
    }

    /** The label of the storage that holds the URI's folder ("Internal storage", an SD card's name). */
    @JvmStatic
    fun getUriName(context: Context, uri: Uri, index: Int): String {
        val file = File(uri.path ?: return uri.toString())
        context.getSystemService(StorageManager::class.java)?.getStorageVolume(file)?.getDescription(context)?.let {
            return it
        }
        return if (file.startsWith(Environment.getExternalStorageDirectory())) {
            context.getString(R.string.core_storage_internal)
        } else {
            context.getString(R.string.core_storage_external, index)
        }
    }

    /** getUriName worked out off the main thread; the callback runs on the main thread. */
    @JvmStatic
    fun getUriNameAsync(context: Context, uri: Uri, index: Int, callback: (String) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(withContext(Dispatchers.IO) { getUriName(context, uri, index) })
        }
    }

    /**
     * The writable storages, each with the Downloads folder when it lies on that storage, else the
     * storage's root; the callback runs on the main thread.
     */
    @JvmStatic
    fun getVolumesAsync(context: Context, callback: (List<Volume>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            callback(withContext(Dispatchers.IO) {
                val downloads = File(getDefaultDownloadPathStr(context))
                UriUtils.getExtSdCardPaths(context, true).mapIndexed { index, root ->
                    val uri = if (downloads.startsWith(File(root.path ?: ""))) Uri.fromFile(downloads) else root
                    Volume(getUriName(context, root, index), uri)
                }
            })
        }
    }
}
