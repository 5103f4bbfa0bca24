/*
 * Turns a torrent URI into a local file path plus parsed metadata, working inside the context's
 * coroutine scope and reporting through one of two callbacks. Magnet links return at once with no
 * path and no metadata. Content and HTTP sources are first copied into a temporary .torrent file,
 * while file URIs are used in place. Parsing then runs on the IO dispatcher.
 */
package com.obsatec.android.utils

import android.content.Context
import android.net.Uri
import com.obsatec.android.core.TorrentMetaInfo
import com.obsatec.android.core.utils.FileIOUtils
import com.calvotor.common_lib.utils.extensions.scope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

object AddTorrentUtils {

    fun torrentDecode(
        context: Context?,
        uri: Uri,
        onSuccess: (metaInfo: TorrentMetaInfo?, isMagnet: Boolean, localUri: String?) -> Unit,
        onError: (message: String) -> Unit
    ) {
        // A null context reports an error with an empty message and starts no work.
        context ?: return onError("")
        // If the context yields no scope, the safe call skips the launch and neither callback
        // runs.
        context.scope?.launch {
            var localUri: String? = null

            // Schemes not listed leave localUri null, so onSuccess later receives null metadata
            // and a null path.
            when (uri.scheme) {
                "magnet" -> return@launch onSuccess(null, true, null)
                "content" -> {
                    val torrentFile = FileIOUtils.makeTempFile(context.applicationContext, ".torrent")
                    FileIOUtils.copyContentURIToFile(context.applicationContext, uri, torrentFile)
                    localUri = if (torrentFile.exists()) torrentFile.absolutePath else return@launch onError("Unknown path to the torrent file")
                }
                "file" -> localUri = uri.path
                "http", "https" -> {
                    // Downloading and writing happen on IO. A null byte array from fetchHttpUrl
                    // gives a null file, which leads to the error callback below.
                    val httpFile = withContext(Dispatchers.IO) {
                        Utils.fetchHttpUrl(context.applicationContext, uri.toString())?.let { array ->
                            FileIOUtils.makeTempFile(context.applicationContext, ".torrent")
                                .also {
                                    FileUtils.writeByteArrayToFile(it, array)
                                }
                        }

                    }
                    localUri = if (httpFile?.exists() == true) httpFile.absolutePath else return@launch onError("Unknown path to the torrent file")
                }
            }

            // A parse exception becomes null metadata rather than an error callback. A caller can
            // therefore get a non-null path together with a null metaInfo.
            val metaInfo: TorrentMetaInfo? = withContext(Dispatchers.IO) {
                localUri?.let {
                    try {
                        TorrentMetaInfo(localUri)
                    } catch (e: Throwable) {
                        null
                    }
                }
            }

            onSuccess(metaInfo, uri.scheme == "magnet", localUri)
        }
    }
}
