package channel

/**
 * Thrown by TransferChannel.readData when the label refuses the request (not authenticated);
 * the read then stops with ReadCallback.onException instead of being retried.
 */
class DeviceRejectException(message: String? = null) : Exception(message)
