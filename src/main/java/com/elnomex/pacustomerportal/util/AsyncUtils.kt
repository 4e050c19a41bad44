package com.elnomex.pacustomerportal.util

import android.os.Handler
import android.os.HandlerThread

object AsyncUtils {
    /**
     * Runs block after delayMillis on a new background thread with its own Looper, so the block
     * may do network I/O and still show a toast. The thread ends after the block.
     */
    fun postDelayed(block: () -> Unit, delayMillis: Long) {
        val thread = HandlerThread("AsyncUtils").apply { start() }
        Handler(thread.looper).postDelayed({
            try {
                block()
            } finally {
                thread.quitSafely()
            }
        }, delayMillis)
    }
}
