/*
 * Receives download progress, seconds remaining and the latest output line.
 */
package com.obsatec.android.proxy.youtubedl

interface DownloadProgressCallback {
    fun onProgressUpdate(progress: Float, etaInSeconds: Long, line: String?)
}
