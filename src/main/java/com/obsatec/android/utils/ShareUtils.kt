/*
 * Shows popup menus for sharing a downloaded file or copying torrent content, and carries out the
 * chosen action. Menu clicks go to CopyTorrentsDialog, to shareFile, or to
 * SelectFileInTorrentActivity, whose "downloadPath" and "path" result extras then feed those same
 * actions. Sharing looks up a MIME type from the file extension and sends an ACTION_VIEW intent
 * with a FileProvider URI that grants read access. copyFile asks the user to create a destination
 * document and streams the file into it, while copyFolder copies into the public Downloads folder.
 * Exceptions inside the runCatching blocks are dropped without any message to the user.
 */
package com.obsatec.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.core.view.forEach
import com.obsatec.android.R
import com.obsatec.android.activity.AppActivity
import com.obsatec.android.activity.SelectFileInTorrentActivity
import com.obsatec.android.dialogs.CopyTorrentsDialog
import com.calvotor.common_lib.utils.StorageUtils
import com.calvotor.common_lib.utils.extensions.stringOrNull
import com.calvotor.common_lib.utils.extensions.write
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream

object ShareUtils {

    @JvmStatic
    fun shareFileFromTorrent(context: Context?, anchor: View?, torrentId: String?, downloadPath: String?, path: String?) {
        @Suppress("NAME_SHADOWING")
        val context = context ?: return
        @Suppress("NAME_SHADOWING")
        val anchor = anchor ?: return
        @Suppress("NAME_SHADOWING")
        val downloadPath = downloadPath ?: return
        @Suppress("NAME_SHADOWING")
        val path = path ?: return
        PopupMenu(context, anchor).apply {
            setOnMenuItemClickListener { item: MenuItem ->
                @Suppress("NON_EXHAUSTIVE_WHEN")
                when (item.itemId) {
                    R.id.share_menu_select_and_copy_file_to_download_item -> CopyTorrentsDialog.show(context, downloadPath, path)
                    R.id.share_menu_share_file_item -> shareFile(context, File(downloadPath, path).path)
                }
                // Returning true marks every click as handled, including ids the when does not
                // match.
                true
            }

            inflate(R.menu.share_menu)

            val visibleItems: Set<Int> = setOf(R.id.share_menu_share_file_item, R.id.share_menu_select_and_copy_file_to_download_item)

            // Items outside visibleItems are hidden. The copy item is also hidden when
            // StorageUtils.isDownloads reports true for downloadPath.
            menu.forEach { item: MenuItem ->
                item.isVisible = visibleItems.contains(item.itemId)
                if (item.isVisible && (item.itemId == R.id.share_menu_select_and_copy_file_to_download_item)) {
                    item.isVisible = item.isVisible && !StorageUtils.isDownloads(downloadPath)
                }
            }

            show()
        }
    }

    @JvmStatic
    fun shareTorrents(context: Context?, anchor: View?, torrentIds: List<String>) {
        @Suppress("NAME_SHADOWING")
        val context = context ?: return
        @Suppress("NAME_SHADOWING")
        val anchor = anchor ?: return
        PopupMenu(context, anchor).apply {
            setOnMenuItemClickListener { item: MenuItem ->
                @Suppress("NON_EXHAUSTIVE_WHEN")
                when (item.itemId) {
                    R.id.share_menu_copy_torrent_to_download_item -> CopyTorrentsDialog.show(context, torrentIds)
                    R.id.share_menu_select_and_copy_file_to_download_item -> {
                        // The picker opens only for the first torrent id, which is null when the
                        // list is empty. Uncompleted files are not clickable in it. A cancelled
                        // result or a missing extra ends the callback without any action.
                        SelectFileInTorrentActivity.show(context, torrentId = torrentIds.firstOrNull(), allowClickUncompleted = false) { result: ActivityResult ->
                            if (result.resultCode != Activity.RESULT_OK) return@show

                            val downloadPath: String = result.data?.stringOrNull("downloadPath") ?: return@show
                            val path: String = result.data?.stringOrNull("path") ?: return@show
                            CopyTorrentsDialog.show(context, downloadPath, path)
                        }
                    }
                    R.id.share_menu_share_file_item -> {
                        SelectFileInTorrentActivity.show(context, torrentId = torrentIds.firstOrNull(), allowClickUncompleted = false) { result: ActivityResult ->
                            if (result.resultCode != Activity.RESULT_OK) return@show

                            val downloadPath: String = result.data?.stringOrNull("downloadPath") ?: return@show
                            val path: String = result.data?.stringOrNull("path") ?: return@show
                            shareFile(context, File(downloadPath, path).path)
                        }
                    }
                }
                true
            }

            inflate(R.menu.share_menu)

            // This menu also shows the copy-torrent item, which shareFileFromTorrent leaves
            // hidden.
            val visibleItems: Set<Int> = setOf(R.id.share_menu_share_file_item, R.id.share_menu_copy_torrent_to_download_item, R.id.share_menu_select_and_copy_file_to_download_item)

            menu.forEach { item: MenuItem ->
                item.isVisible = visibleItems.contains(item.itemId)
            }

            show()
        }
    }

    @JvmStatic
    fun shareFile(context: Context?, path: String?) {
        @Suppress("NAME_SHADOWING")
        val context = context ?: return
        @Suppress("NAME_SHADOWING")
        val path = path ?: return

        val mime: String = getMimeFile(path) ?: "*/*"
        shareFileExt(context, path, mime)
    }

    fun shareVideoFile(context: Context, path: String) {
        shareFileExt(context, path, "video/*")
    }

    /**
     * The authority must match a FileProvider declared as "<packageName>.provider". runCatching
     * absorbs failures such as a file outside the provider's paths or no app able to handle the
     * intent.
     */
    private fun shareFileExt(context: Context, path: String, mime: String) = runCatching {
        val file = File(path)
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val shareIntent = ShareCompat.IntentBuilder(context)
                .setStream(uri)
                .setType(mime)
                .intent

        // The builder's send action is replaced by ACTION_VIEW. setDataAndType puts the URI in the
        // intent data so a viewer app can open it. The read-grant flag is needed because the
        // provider URI is not readable by other apps otherwise.
        shareIntent.action = Intent.ACTION_VIEW
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.setDataAndType(uri, mime)
        context.startActivity(shareIntent)
    }

    @Suppress("DEPRECATION")
    fun copyFolder(context: Context, path: String) {
        runCatching {
            // The file or folder is copied under its own name, so "x/Show" becomes
            // "Downloads/Show".
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The file or folder lands in Downloads under its own name. Files that already exist
            // fail and are skipped, so the remaining files still copy.
            File(path).copyRecursively(File(downloads, File(path).name), overwrite = false, onError = { _, _ -> OnErrorAction.SKIP })
        }
    }

    fun copyFile(context: Context, path: String) {
        runCatching {
            @Suppress("NAME_SHADOWING")
            val context = (context as? AppActivity) ?: return

            val mime: String = getMimeFile(path) ?: "*/*"

            val file = File(path)

            val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            val intent = ShareCompat.IntentBuilder(context)
                    .setStream(uri)
                    .setType(mime)
                    .intent

            // ACTION_CREATE_DOCUMENT lets the user pick where to save. EXTRA_TITLE pre-fills the
            // original file name, and the MIME type from setType describes the new document.
            intent.action = Intent.ACTION_CREATE_DOCUMENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, file.name)

            // The copy runs only on RESULT_OK and only when the result carries a destination URI.
            context.startActivityForResult(intent) createDoc@{ result: ActivityResult ->
                if (result.resultCode != Activity.RESULT_OK) return@createDoc

                result.data?.data?.let { outUri: Uri ->
                    copyFileToUri(context, path, outUri)
                }
            }
        }
    }

    private fun getMimeFile(path: String): String? {
        // The trailing separator is removed so a path such as "dir/" still yields the extension of
        // its last name. The result is lowercased because MimeTypeMap lookups are case-sensitive.
        return Utils.getFileExt(path.removeSuffix(File.separator)).lowercase().let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    }

    private fun copyFileToUri(context: Context, path: String, outUri: Uri) {
        val inFile = File(path)

        // Anything that is missing or is a directory is skipped silently.
        if (inFile.exists() && inFile.isFile) {
            // The nested use blocks close the buffered stream, the output stream and the input
            // stream in reverse order. The buffered stream is flushed when it closes.
            FileInputStream(inFile).use { input ->
                context.contentResolver.openOutputStream(outUri).use { output ->
                    BufferedOutputStream(output).use { bufferedOutput ->
                        bufferedOutput.write(input)
                    }
                }
            }
        }
    }
}
