/*
 * Runs one read or write transfer at a time on a single background thread, looping over a
 * protocol's steps with retries and reporting the outcome through callbacks. startRead and
 * startWrite wrap the protocol in a ReadTask or WriteTask and pass it to submit, which refuses a
 * second job while busy and clears the cancel flag. Subclasses supply readData and writeData,
 * which perform the actual exchange. The busy flag is cleared before the final callback, so a
 * callback may start the next transfer. A cancel is seen only between steps.
 */
package channel

import app.codec2.SdkLog
import label.api.AbstractProtocol
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 用于执行NFC命令的通用执行器和队列。
 *
 * 它将耗时的NFC操作从UI线程卸载，并处理：
 * - 重试逻辑
 * - 取消 / 完成 / 错误状态
 * - 协议调度和回调
 *
 */
abstract class TransferChannel {
    /**
     * With a single worker thread, tasks never overlap, and every callback runs on that worker
     * thread rather than on the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The cancel flag is written on the caller's thread and read by the worker on each loop pass,
     * so it is volatile.
     */
    @Volatile
    private var cancelled = false
    /**
     * busy is read and written only under this object's monitor, through setBusy and the
     * synchronized isIdle getter.
     */
    private var busy = false

    /**
     * A readData or writeData call already in progress is not interrupted. Also, submit clears the
     * flag, so a cancel made before a start is lost.
     */
    fun cancel() {
        cancelled = true
    }

    @get:Synchronized
    val isIdle: Boolean
        /** Returns true if no task is currently running. */
        get() = !busy

    @Synchronized
    private fun setBusy(onTrans: Boolean) {
        busy = onTrans
    }

    @Throws(IOException::class)
    fun startRead(readCallback: ReadCallback, protocol: AbstractProtocol, lostTryTimes: Int) {
        // If the protocol is already done, nothing is submitted and no callback ever fires.
        if (!protocol.isDone) {
            submit(ReadTask(readCallback, protocol, lostTryTimes))
        }
    }

    @Throws(IOException::class)
    fun startWrite(writeCallback: WriteCallback, protocol: AbstractProtocol, mErrorTryTimes: Int) {
        if (!protocol.isDone) {
            submit(WriteTask(writeCallback, protocol, mErrorTryTimes))
        }
    }

    /**
     * The idle check and setting busy happen under one lock, so two concurrent callers cannot both
     * get past the check. The IOException is thrown on the caller's thread, not through a
     * callback.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun submit(transImpl: Runnable) {
        if (!isIdle) {
            throw IOException("NFC channel busy")
        }
        cancelled = false
        setBusy(true)
        executor.execute(transImpl)
    }

    /**
     * Read data using the provided protocol.
     */
    @Throws(IOException::class, CloneNotSupportedException::class, DeviceRejectException::class)
    abstract fun readData(protocol: AbstractProtocol): ByteArray

    /**
     * Write data using the provided protocol.
     */
    @Throws(IOException::class, CloneNotSupportedException::class)
    abstract fun writeData(protocol: AbstractProtocol): ByteArray

    interface WriteCallback {
        fun onSuccess(protocol: AbstractProtocol, length: Int)

        fun onCancel(protocol: AbstractProtocol, length: Int)

        fun onError(protocol: AbstractProtocol, length: Int, errorType: Byte)

        fun onPause(protocol: AbstractProtocol, length: Int)

        fun onFail(protocol: AbstractProtocol, length: Int)

        fun onProgress(protocol: AbstractProtocol, progress: Int)

        fun onException()
    }

    interface ReadCallback {
        fun onData(protocol: AbstractProtocol, progress: Int, buffer: ByteArray)

        fun onCancel(protocol: AbstractProtocol, progress: Int)

        fun onSuccess(protocol: AbstractProtocol, progress: Int)

        fun onPause(protocol: AbstractProtocol, progress: Int)

        fun onFail(protocol: AbstractProtocol, progress: Int)

        fun onException()
    }

    /**
     * Write task handles retry logic, protocol response evaluation, and abort conditions.
     */
    internal inner class WriteTask(
        private val callback: WriteCallback,
        private val protocol: AbstractProtocol,
        private val retryTimes: Int,
    ) : Runnable {
        override fun run() {
            // errorTimes is the retry budget. It is restored to retryTimes after each good step,
            // so it limits only consecutive failures.
            var errorTimes = retryTimes
            setBusy(true)
            while (!protocol.isDone && protocol.isEnabled) {
                if (cancelled) {
                    callback.onCancel(protocol, protocol.extraLength)
                    break
                }
                try {
                    val response = writeData(protocol)
                    val status = protocol.responseStatus(response)
                    // Status 0x0f ends the loop with onException. The protocol is then neither
                    // done nor disabled, so the trailing block adds onFail only if errorTimes is
                    // already zero or below.
                    if (status.toInt() == 0x0f) {
                        callback.onException()
                        break
                    }
                    if (status.toInt() == 0) {
                        protocol.next()
                        callback.onProgress(protocol, protocol.extraLength)
                        errorTimes = retryTimes
                    } else {
                        // With retryTimes 2, two failing statuses take errorTimes to 1 and then 0,
                        // each followed by reset and a retry. A third failing status calls onError
                        // and then, because errorTimes is 0, onFail.
                        if (errorTimes > 0) {
                            errorTimes--
                            protocol.reset()
                        } else {
                            callback.onError(protocol, protocol.extraLength, status)
                            break
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Here the budget is decremented before the check. With retryTimes 2, the
                    // first IOException leaves 1 and retries, and the second leaves 0 and ends in
                    // onFail.
                    errorTimes--
                    Thread.sleep(50)
                    if (errorTimes > 0) {
                        protocol.reset()
                    } else {
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any other exception zeroes the budget, so the trailing block reports onFail.
                    errorTimes = 0
                    break
                }
            }
            // Busy is cleared before the outcome callback so that the callback can submit another
            // transfer without getting the busy error.
            setBusy(false)
            // An exhausted budget takes precedence, so a run that ends with errorTimes at zero or
            // below reports onFail even if the protocol is done.
            if (errorTimes <= 0) {
                callback.onFail(protocol, protocol.extraLength)
            } else if (protocol.isDone) {
                callback.onSuccess(protocol, protocol.extraLength)
            } else if (!protocol.isEnabled) {
                callback.onPause(protocol, protocol.extraLength)
            }
        }
    }

    /**
     * Read task reads data from the protocol until success, pause, cancel, or failure.
     */
    internal inner class ReadTask(
        private val callback: ReadCallback,
        private val protocol: AbstractProtocol,
        private val retryTimes: Int,
    ) : Runnable {
        override fun run() {
            var errorTimes = retryTimes
            setBusy(true)
            while (!protocol.isDone && protocol.isEnabled) {
                if (cancelled) {
                    callback.onCancel(protocol, protocol.extraLength)
                    break
                }
                val s = System.currentTimeMillis()
                try {
                    val data = readData(protocol)
                    callback.onData(protocol, protocol.extraLength, data)
                    // The step advances only after onData has received the bytes, so a failed read
                    // retries the same step.
                    protocol.next()
                    errorTimes = retryTimes
                } catch (e: IOException) {
                    SdkLog.error("errorTimes=" + errorTimes + "  Exception time= " + (System.currentTimeMillis() - s))
                    e.printStackTrace()
                    Thread.sleep(50)
                    errorTimes--
                    if (errorTimes > 0) {
                        // Unlike the write path, the protocol is not reset before retrying. With
                        // retryTimes 2, a second consecutive IOException ends the run in onFail.
                        continue
                    }
                    break
                } catch (e: DeviceRejectException) {
                    // A device rejection ends the loop with onException. No retry is attempted and
                    // the budget is left untouched.
                    callback.onException()
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorTimes = 0
                    break
                }
            }
            setBusy(false)
            if (errorTimes <= 0) {
                callback.onFail(protocol, protocol.extraLength)
            } else if (protocol.isDone) {
                callback.onSuccess(protocol, protocol.extraLength)
            } else if (!protocol.isEnabled) {
                callback.onPause(protocol, protocol.extraLength)
            }
        }
    }
}
