/*
 * Finds a torrent's stored record and metainfo by ID, picks one of its files, and passes that file
 * to waitForFile so it can be played, shared or copied. A file is picked in one of two ways: the
 * first wanted video file in path order, or the file whose path matches one given by the caller.
 * waitForFile turns on sequential download and opens VlcWaitActivity with a callback that does the
 * share or copy. A file counts as video by its lowercased extension.
 */
package com.obsatec.android.utils

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.obsatec.android.activity.VlcWaitActivity
import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.Torrent
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.core.utils.FileTreeDepthFirstSearch
import com.obsatec.android.core.utils.TorrentContentFileTreeUtils
import java.io.File
import java.util.Locale
import org.libtorrent4j.Priority

object VlcUtils {
    /**
     * Entries are lowercase, so each lookup lowercases the extension first.
     */
    private val videoExts = setOf("avi", "mkv", "mp4", "xvid", "divx", "asf", "wmv")

    /**
     * If Utils.getFileExt gives "MKV" for "Movie.MKV", lowercasing makes it "mkv", which is in the
     * set, so the result is true.
     */
    @JvmStatic
    fun isVideo(fileName: String?): Boolean =
        videoExts.contains(Utils.getFileExt(fileName).lowercase(Locale.getDefault()))

    /**
     * True only when some file has a video extension and its priority is not IGNORE, so a torrent
     * whose only video is deselected gives false.
     */
    @JvmStatic
    fun isVideoFileExists(context: Context?, torrentId: String?): Boolean {
        if (context == null) return false
        // runCatching is inline, so the returns inside it leave isVideoFileExists directly. A
        // throw, such as an index past the end of filePriorities, stops the loop and falls through
        // to false, even if a later file would have matched.
        kotlin.runCatching {
            val torrent = TorrentStorage(context.applicationContext)
                .getTorrentByID(torrentId) ?: return false
            val metaInfo = TorrentHelper.getTorrentMetaInfo(torrentId) ?: return false
            for (item in metaInfo.fileList) {
                if (videoExts.contains(
                        Utils.getFileExt(item.getPath()).lowercase(Locale.getDefault())
                    ) && torrent.filePriorities[item.getIndex()] != Priority.IGNORE) {
                    return true
                }
            }
        }
        return false
    }

    // Hands the first wanted video file (in path order) to the consumer; failing files are skipped.
    private fun findVideoFileNode(context: Context?, torrentId: String?, consumer: (Torrent, TorrentContentFileTree) -> Unit) {
        // A null or empty ID does nothing, and the consumer is never called.
        if (context == null || Utils.isStringEmpty(torrentId)) return
        val torrent = TorrentStorage(context.applicationContext)
            .getTorrentByID(torrentId) ?: return
        val metaInfo = TorrentHelper.getTorrentMetaInfo(torrentId) ?: return
        // The tree is built once and then searched by file index for the single file that is
        // picked.
        val rootFileTree = TorrentContentFileTreeUtils.buildFileTree(metaInfo.fileList)
        val search = FileTreeDepthFirstSearch<TorrentContentFileTree>()
        val filePriorities = torrent.filePriorities
        // Sorting by path means "a/1.mkv" is tried before "b/0.mkv", whatever their indexes are.
        val files = metaInfo.fileList.sortedWith { a, b -> Utils.compareString(a.getPath(), b.getPath()) }
        for (file in files) {
            // Each file gets its own runCatching, so a bad priority index or a missing node skips
            // only that file. The return inside leaves findVideoFileNode, so the consumer normally
            // runs once. If the consumer throws, that is caught too and the loop goes on to the
            // next video file.
            kotlin.runCatching {
                if (filePriorities[file.getIndex()] != Priority.IGNORE && videoExts.contains(
                        Utils.getFileExt(file.getPath()).lowercase(Locale.getDefault())
                    )
                ) {
                    val fileNode = search.find(
                        rootFileTree,
                        file.getIndex()
                    )!!
                    consumer(torrent, fileNode)
                    return
                }
            }
        }
    }

    /**
     * Returns Unit, so the caller cannot tell whether a video was found.
     */
    @JvmStatic
    fun playTorrent(context: Context?, torrentId: String?) =
        findVideoFileNode(context, torrentId) { torrent: Torrent, fileNode: TorrentContentFileTree ->
            playFile(context, torrent, fileNode)
        }

    @JvmStatic
    fun shareVideoTorrent(context: Context?, torrentId: String?) {
        // The share runs in the callback only after the wait screen reports the file is ready.
        if (context == null) return
        findVideoFileNode(context, torrentId) { torrent: Torrent, fileNode: TorrentContentFileTree ->
            waitForFile(
                context,
                torrent,
                fileNode,
                { ShareUtils.shareVideoFile(context, torrent.downloadPath + File.separator + fileNode.path) },
                null
            )
        }
    }

    @JvmStatic
    fun shareFileTorrent(context: Context?, torrentId: String?) {
        if (context == null) return
        // Shares the first wanted video file. waitForFile turns down other files, so nothing is
        // shared for them.
        findVideoFileNode(context, torrentId, shareFileWhenReady(context))
    }

    @JvmStatic
    fun shareFileTorrent(context: Context?, torrentId: String?, path: String?) {
        if (context == null) return
        // Same as the version above, but the file is chosen by its path.
        findFileNode(context, torrentId, path, shareFileWhenReady(context))
    }

    // Shares the file once the wait screen finds it readable.
    private fun shareFileWhenReady(context: Context): (Torrent, TorrentContentFileTree) -> Unit = { torrent, fileNode ->
        waitForFile(
            context,
            torrent,
            fileNode,
            { ShareUtils.shareFile(context, torrent.downloadPath + File.separator + fileNode.path) },
            null
        )
    }

    /** Plays the file at that path in the torrent (as the metainfo names it: "a/b.mkv"). */
    @JvmStatic
    fun playTorrentFile(context: Context?, torrentId: String?, path: String?) =
        findFileNode(context, torrentId, path) { torrent: Torrent, fileNode: TorrentContentFileTree ->
            playFile(context, torrent, fileNode)
        }

    // Hands the torrent's file at that path to the consumer.
    private fun findFileNode(context: Context?, torrentId: String?, path: String?, consumer: (Torrent, TorrentContentFileTree) -> Unit) {
        if (context == null || Utils.isStringEmpty(torrentId) || Utils.isStringEmpty(path)) return
        val torrent = TorrentStorage(context.applicationContext)
            .getTorrentByID(torrentId) ?: return
        val metaInfo = TorrentHelper.getTorrentMetaInfo(torrentId) ?: return
        val rootFileTree = TorrentContentFileTreeUtils.buildFileTree(metaInfo.fileList)
        val search = FileTreeDepthFirstSearch<TorrentContentFileTree>()
        // java.io.File drops repeated and trailing separators, so "a//b.mkv" becomes "a/b.mkv" and
        // can equal a metainfo path.
        val normalizedPath = File(path).getPath()

        // Only an exact, case-sensitive path match counts. Sorting does not change which path
        // matches; it only orders any equal matches.
        val fileNode = metaInfo.fileList.sortedWith { a, b -> Utils.compareString(a.getPath(), b.getPath()) }
            .firstOrNull { item: BencodeFileItem -> item.getPath() == normalizedPath }
            ?.let { item: BencodeFileItem ->
                search.find(
                    rootFileTree,
                    item.getIndex()
                )
            }

        // No match in the metainfo or the tree means nothing is shown.
        if (fileNode == null) return
        consumer(torrent, fileNode)
    }

    // Only video files are waited for; sequential download is switched on before showing the wait screen.
    internal fun waitForFile(context: Context?, torrent: Torrent?, node: TorrentContentFileTree?, waitingCompleted: VlcWaitActivity.WaitingCompleted?, result: ActivityResultCallback<ActivityResult>?): Boolean {
        // Play callers return this false to their own callers.
        if (context == null || torrent == null || node == null) return false
        val filePath =
            File(torrent.downloadPath + File.separator + node.path).path
        val ext = Utils.getFileExt(File(filePath).name)
        // A file that is not a video returns false here, so no screen opens and the share or copy
        // callback never runs.
        if (!videoExts.contains(ext.lowercase(Locale.getDefault()))) return false
        // The download setting is written only when it is off, so a torrent that is already
        // sequential is not stored again.
        if (!torrent.isSequentialDownload) {
            TorrentHelper.setSequentialDownload(context, torrent.id, true)
            // The caller's copy, which a screen may show, follows the stored torrent.
            torrent.isSequentialDownload = true
        }
        // True means the screen was asked for, not that the file is ready.
        VlcWaitActivity.show(context, torrent, node, waitingCompleted, result)
        return true
    }

    /**
     * No callback is passed, so the screen itself decides what happens once the file is ready.
     */
    @JvmStatic
    fun playFile(context: Context?, torrent: Torrent?, node: TorrentContentFileTree?): Boolean {
        return waitForFile(context, torrent, node, null, null)
    }

    @JvmStatic
    fun playFile(
        context: Context?, torrent: Torrent?, node: TorrentContentFileTree?,
        waitingCompleted: VlcWaitActivity.WaitingCompleted?
    ): Boolean {
        return waitForFile(context, torrent, node, waitingCompleted, null)
    }

    /**
     * Copies the first wanted video file once the wait screen says it is ready.
     */
    fun copyFileTorrent(context: Context, torrentId: String) {
        findVideoFileNode(
            context,
            torrentId
        ) { torrent: Torrent, fileNode: TorrentContentFileTree ->
            waitForFile(
                context,
                torrent,
                fileNode,
                { ShareUtils.copyFile(context, torrent.downloadPath + File.separator + fileNode.path) },
                null
            )
        }
    }

    /**
     * Unlike copyFileTorrent, this copies at once, with no wait and no change to sequential
     * download.
     */
    fun copyWholeTorrent(context: Context, torrentId: String) {
        val torrent = TorrentStorage(context.applicationContext)
            .getTorrentByID(torrentId) ?: return
        // Only the torrent's own file or folder: other torrents may share its download directory.
        val path = torrent.downloadPath + File.separator + (TorrentHelper.getTorrentMetaInfo(torrentId)?.torrentName ?: return)
        // If the torrent or its metainfo is missing, the method has already returned and nothing
        // is copied.
        ShareUtils.copyFolder(context, path)
    }
}
