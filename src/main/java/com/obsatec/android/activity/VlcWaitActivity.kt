package com.obsatec.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.obsatec.android.R
import com.obsatec.android.core.Torrent
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.utils.Utils
import java.io.File

/**
 * Shows a torrent file's download progress until the file can be read: the whole file is on disk,
 * or its first part is (with sequential download on, pieces arrive in file order, so the bytes
 * received are the start of the file). Then it opens the file in VlcPlayerActivity with the torrent
 * id, or runs the caller's WaitingCompleted instead, and closes with RESULT_OK. Back closes it
 * without either.
 */
class VlcWaitActivity : AppActivity() {

    /** Run instead of the player once the file can be read. */
    fun interface WaitingCompleted {
        fun onWaitingCompleted()
    }

    companion object {
        private const val EXTRA_TORRENT_ID = "torrentId"
        private const val EXTRA_FILE_PATH = "filePath"
        private const val EXTRA_FILE_NAME = "fileName"
        private const val EXTRA_FILE_INDEX = "fileIndex"
        private const val EXTRA_FILE_SIZE = "fileSize"
        private const val EXTRA_WAITING_KEY = "waitingKey"

        /** How much of the start of a file must be on disk before a player can open it. */
        const val FIRST_PART_SIZE = 5L * 1024 * 1024

        /**
         * A WaitingCompleted can't travel in an Intent: it waits here under the key that the
         * intent carries, until the screen runs it or is closed.
         */
        private val waitingCallbacks = HashMap<Int, WaitingCompleted>()
        private var nextWaitingKey = 1

        /**
         * With a result callback and an AppActivity context the screen's result (RESULT_OK once
         * the file can be read) goes to the callback; otherwise it is a plain start. A null
         * argument or a thrown error starts nothing.
         */
        @JvmStatic
        fun show(
            context: Context?,
            torrent: Torrent?,
            node: TorrentContentFileTree?,
            waitingCompleted: WaitingCompleted?,
            result: ActivityResultCallback<ActivityResult>?
        ) {
            if (context == null || torrent == null || node == null) return
            try {
                val intent = Intent(context, VlcWaitActivity::class.java).apply {
                    putExtra(EXTRA_TORRENT_ID, torrent.id)
                    putExtra(EXTRA_FILE_PATH, File(torrent.downloadPath + File.separator + node.path).path)
                    putExtra(EXTRA_FILE_NAME, node.name)
                    putExtra(EXTRA_FILE_INDEX, node.index)
                    putExtra(EXTRA_FILE_SIZE, node.size())
                    if (waitingCompleted != null) {
                        val key = nextWaitingKey++
                        waitingCallbacks[key] = waitingCompleted
                        putExtra(EXTRA_WAITING_KEY, key)
                    }
                }
                if (result != null && context is AppActivity) context.startActivityForResult(
                    intent,
                    result
                ) else context.startActivity(intent)
            } catch (e: Throwable) {
            }
        }

        /** The whole file, or its first FIRST_PART_SIZE bytes, is on disk. */
        @JvmStatic
        fun isReady(receivedBytes: Long, fileSize: Long): Boolean =
            receivedBytes >= fileSize || receivedBytes >= FIRST_PART_SIZE
    }

    private var torrentId: String? = null
    private var filePath: String? = null
    private var fileIndex = -1
    private var fileSize = 0L
    private var waitingKey = 0

    private var progressBar: ProgressBar? = null
    private var sizeTextView: TextView? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reads the file's received bytes from the engine once a second, from onStart until onStop or
     * until the file can be read. A torrent that the engine doesn't know yet counts as nothing
     * received.
     */
    private val checkProgress = object : Runnable {
        override fun run() {
            val received = runCatching {
                TorrentHelper.makeAdvancedState(torrentId)?.filesReceivedBytes?.getOrNull(fileIndex)
            }.getOrNull() ?: 0L
            showProgress(received)
            if (isReady(received, fileSize)) {
                onFileReady()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vlc_wait)
        torrentId = intent?.getStringExtra(EXTRA_TORRENT_ID)
        filePath = intent?.getStringExtra(EXTRA_FILE_PATH)
        fileIndex = intent?.getIntExtra(EXTRA_FILE_INDEX, -1) ?: -1
        fileSize = intent?.getLongExtra(EXTRA_FILE_SIZE, 0L) ?: 0L
        waitingKey = intent?.getIntExtra(EXTRA_WAITING_KEY, 0) ?: 0

        findViewById<TextView>(R.id.vlcWaitNameTextView).text = intent?.getStringExtra(EXTRA_FILE_NAME)
        progressBar = findViewById(R.id.vlcWaitProgressBar)
        sizeTextView = findViewById(R.id.vlcWaitSizeTextView)
        showProgress(0L)
    }

    override fun onStart() {
        super.onStart()
        handler.post(checkProgress)
    }

    override fun onStop() {
        handler.removeCallbacks(checkProgress)
        super.onStop()
    }

    override fun onDestroy() {
        // A screen closed before the file was ready drops the caller's callback unrun.
        if (isFinishing) waitingCallbacks.remove(waitingKey)
        super.onDestroy()
    }

    private fun showProgress(received: Long) {
        progressBar?.progress = if (fileSize > 0) (received.coerceAtMost(fileSize) * 100 / fileSize).toInt() else 100
        sizeTextView?.text = getString(
            R.string.vlc_wait_progress,
            Utils.calculateSize(this, received.toDouble()),
            Utils.calculateSize(this, fileSize.toDouble())
        )
    }

    private fun onFileReady() {
        val waitingCompleted = waitingCallbacks.remove(waitingKey)
        setResult(Activity.RESULT_OK)
        if (waitingCompleted != null) {
            finish()
            waitingCompleted.onWaitingCompleted()
        } else {
            VlcPlayerActivity.show(this, filePath, torrentId, null)
            finish()
        }
    }
}
