/*
 * Bundles three executors: a single-thread executor for disk work, a fixed pool of three threads,
 * and one that posts runnables to the Android main looper.
 */
package app.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
class AppExecutors(
        val diskIO: Executor,
        private val networkIO: Executor,
        val mainThread: Executor
) {
    constructor() : this(
            SingleThreadExecutor(),
            Executors.newFixedThreadPool(3),
            MainThreadExecutor())

    companion object {
    }
    private class MainThreadExecutor : Executor {
        /**
         * Bound to the main looper, so posted tasks run on the UI thread whatever thread calls
         * execute.
         */
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
