/*
 * A stand-in for the simple VLC player library's MediaPlayerService, because that library is not
 * served by any registry this project can reach. It plays nothing: it starts, stays started until
 * it is stopped, and offers no binding.
 */
package com.masterwok.simplevlcplayer.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class MediaPlayerService : Service() {
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "stopped")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MediaPlayerService"
    }
}
