package event

/**
 * Listener for write-transfer events (start, progress, pause, resume, cancel, error, finish).
 */
interface WriteEventListener {
    fun onStart(event: WriteEvent)
    fun onProgress(event: WriteEvent)
    fun onFinish(event: WriteEvent)
    fun onPause(event: WriteEvent)
    fun onResume(event: WriteEvent)
    fun onCancel(event: WriteEvent)
    /**
     * onError has no matching TYPE_ constant in TransferEvent.
     */
    fun onError(event: WriteEvent)
}
