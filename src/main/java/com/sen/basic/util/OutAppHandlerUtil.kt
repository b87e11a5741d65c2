/*
 * Helper that gets a Runnable executed on the Android main thread from any thread.
 */
package com.sen.basic.util

import android.os.Handler
import android.os.Looper

object OutAppHandlerUtil {
    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    fun runInMainTheard(runnable: Runnable) {
        // On the main thread the runnable has finished before this returns. From any other thread
        // it only runs once the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }
}
