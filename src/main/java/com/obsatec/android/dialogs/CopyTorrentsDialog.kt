package com.obsatec.android.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obsatec.android.R
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.storage.TorrentStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Copies files into the public Downloads folder off the main thread, showing the file being copied
 * and the progress of the whole copy. A file already in Downloads is skipped, never overwritten.
 * Cancel (or leaving the screen) stops the copy and deletes the file it left half-written; a
 * dialog recreated with its activity starts again and skips what is already there.
 */
class CopyTorrentsDialog : DialogFragment() {

    companion object {
        private const val TAG = "CopyTorrentsDialog"
        private const val ARG_SOURCES = "sources"
        private const val ARG_TARGETS = "targets"

        @Suppress("DEPRECATION")
        private fun downloadsDir(): File =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        /**
         * Copies the file, or the folder with everything in it, at path inside downloadPath into
         * Downloads under its own name.
         */
        @JvmStatic
        fun show(context: Context?, downloadPath: String?, path: String?) {
            if (downloadPath == null || path == null) return
            val source = File(downloadPath, path)
            val target = File(downloadsDir(), source.name)
            val files = source.walkTopDown().filter { it.isFile }
                .map { file -> file to if (file == source) target else File(target, file.relativeTo(source).path) }
                .toList()
            showDialog(context, files)
        }

        /**
         * Copies every file of these torrents into Downloads, each at its path inside its torrent
         * (so a torrent's folder comes along as a folder).
         */
        @JvmStatic
        fun show(context: Context?, torrentIds: List<String>) {
            val appContext = context?.applicationContext ?: return
            val storage = TorrentStorage(appContext)
            val files = torrentIds.flatMap { torrentId ->
                val torrent = storage.getTorrentByID(torrentId) ?: return@flatMap emptyList<Pair<File, File>>()
                val fileList = TorrentHelper.getTorrentMetaInfo(torrentId)?.fileList
                    ?: return@flatMap emptyList<Pair<File, File>>()
                fileList.map { item ->
                    File(torrent.downloadPath, item.getPath()) to File(downloadsDir(), item.getPath())
                }
            }
            showDialog(context, files)
        }

        /** Only a FragmentActivity can hold the dialog; any other context copies nothing. */
        private fun showDialog(context: Context?, files: List<Pair<File, File>>) {
            val activity = context as? FragmentActivity ?: return
            CopyTorrentsDialog().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_SOURCES, ArrayList(files.map { it.first.path }))
                    putStringArrayList(ARG_TARGETS, ArrayList(files.map { it.second.path }))
                }
                isCancelable = true
            }.show(activity.supportFragmentManager, TAG)
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    private var fileTextView: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sources = arguments?.getStringArrayList(ARG_SOURCES) ?: arrayListOf()
        val targets = arguments?.getStringArrayList(ARG_TARGETS) ?: arrayListOf()
        val appContext = requireContext().applicationContext
        Thread { copyFiles(appContext, sources, targets) }.start()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_copy_torrents, null)
        fileTextView = view.findViewById(R.id.copyTorrentsFileTextView)
        progressBar = view.findViewById(R.id.copyTorrentsProgressBar)
        return AlertDialog.Builder(context)
            .setTitle(R.string.copy_torrents_title)
            .setView(view)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled = true }
            .create()
    }

    override fun onDestroy() {
        cancelled = true
        super.onDestroy()
    }

    /** Runs on its own thread; the views are touched only through the main handler. */
    private fun copyFiles(appContext: Context, sources: List<String>, targets: List<String>) {
        val pairs = sources.indices.map { File(sources[it]) to File(targets[it]) }
            .filter { (source, _) -> source.isFile }
        val total = pairs.filter { (_, target) -> !target.exists() }.sumOf { (source, _) -> source.length() }
        var done = 0L
        var lastPercent = -1
        var copied = 0
        var skipped = 0
        for ((source, target) in pairs) {
            if (cancelled) break
            if (target.exists()) {
                skipped++
                continue
            }
            handler.post { fileTextView?.text = source.name }
            try {
                target.parentFile?.mkdirs()
                FileInputStream(source).use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!cancelled) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            done += count
                            val percent = if (total > 0) (done * 100 / total).toInt() else 100
                            if (percent != lastPercent) {
                                lastPercent = percent
                                handler.post { progressBar?.progress = percent }
                            }
                        }
                    }
                }
                if (cancelled) {
                    target.delete()
                } else {
                    copied++
                }
            } catch (e: Throwable) {
                target.delete()
            }
        }
        if (cancelled) return
        handler.post {
            Toast.makeText(appContext, appContext.getString(R.string.copy_torrents_done, copied, skipped), Toast.LENGTH_LONG).show()
            if (isAdded) dismissAllowingStateLoss()
        }
    }
}
