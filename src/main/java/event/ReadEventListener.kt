package event

/**
 * Listener for read-transfer events (start, progress, pause, resume, cancel, error, finish).
 */
interface ReadEventListener {
    fun onStart(event: ReadEvent)
    fun onProgress(event: ReadEvent)
    fun onFinish(event: ReadEvent)
    fun onPause(event: ReadEvent)
    fun onResume(event: ReadEvent)
    fun onCancel(event: ReadEvent)
    /**
     * onError has no matching TYPE_ constant in TransferEvent.
     */
    fun onError(event: ReadEvent)
}
