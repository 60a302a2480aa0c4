/*
 * Executor delegating to one worker thread, so submitted tasks run one at a time in submission
 * order.
 */
package app.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class SingleThreadExecutor : Executor {
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    override fun execute(command: Runnable) {
        mExecutor.execute(command)
    }
}
