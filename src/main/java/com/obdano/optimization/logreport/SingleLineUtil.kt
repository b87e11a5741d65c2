/*
 * Holds one process-wide single-thread executor, so tasks submitted to it run in submission order
 * and never concurrently.
 */
package com.obdano.optimization.logreport

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One background thread on which queued tasks run one after another.
 */
class SingleLineUtil private constructor() {
    val single: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        val instance: SingleLineUtil? = SingleLineUtil()
    }
}
