package com.obsatec.android.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs [run] once on the main thread, [delayMs] milliseconds after it is made. Subclass it with
 * `object : DeferredRunnable(500L) { override fun run() { ... } }`.
 */
abstract class DeferredRunnable(delayMs: Long) : Runnable {
    init {
        Handler(Looper.getMainLooper()).postDelayed(this, delayMs)
    }
}
