/*
 * Debounces runnables on the main thread. Each postCollapsed call replaces any pending message
 * with a new one delayed by delayMs. When the message arrives, handleMessage runs the runnable
 * only if more than delayMs has passed since the last run; otherwise it posts the runnable again.
 */
package com.calvotor.common_lib.utils

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Runs only the last runnable posted within `delayMs` ms, and spaces runs at least `delayMs`
 * ms apart.
 */
class EventCollapser(private val delayMs: Long = 500): Handler(Looper.getMainLooper()) {

    /**
     * This is set at construction, so a runnable arriving within delayMs of creation is deferred
     * as well.
     */
    private var lastTime: Long = System.currentTimeMillis()

    fun postCollapsed(runnable: Runnable) {
        removeMessages(0)
        Message().also { message ->
            message.what = 0
            message.obj = runnable
            sendMessageDelayed(message, delayMs)
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val time = System.currentTimeMillis()
        if (time - lastTime > delayMs) {
            (msg.obj as? Runnable)?.let { if (msg.what == 0) it.run() }
            lastTime = System.currentTimeMillis()
        }
        else {
            (msg.obj as? Runnable)?.let { postCollapsed(it) }
        }
    }
}
