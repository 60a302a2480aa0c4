/*
 * Sends one command: a FilteredProtocol request wrapped by helper with capacity 3, after which
 * next marks it done. helper unwraps the response and passes it to the codec, and the codec's
 * isFinished becomes this command's. reset sets it back to first and not done, so it can be sent
 * again. extraLength follows position2, which nothing here changes from 0.
 */
package app.transfer

import device.FilteredProtocol
import label.api.ChunkedBase
import label.api.Finishable

class ResponseCodec : ChunkedBase(), Finishable {
    private var position2 = 0
    private val codec = FilteredProtocol()
    override var isFirst = true
    override var isDone = false
    override val startOffset = 0
    override val endOffset = 0
    override val extraLength
        get() = position2
    override val capacity: Int
        get() {
            return 3
        }

    override fun buildRequest(): ByteArray {
        return helper.buildCommand(codec.buildRequest(), capacity)
    }

    override fun next() {
        isDone = true
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val response = helper.decodeResponse(data)
        // A null from helper is passed on as null, and the codec is not touched.
        return if (response != null) {
            // The transport checks only the status block, so the label's status byte is read here.
            codec.decodeResponse(response).also { codec.responseStatus(response) }
        } else {
            null
        }
    }

    /**
     * Finishing depends on the codec's decoded state, not on isDone.
     */
    override val isFinished: Boolean
        get() = codec.isFinished

    override fun reset() {
        isFirst = true
        isDone = false
    }

    override fun responseStatus(response: ByteArray): Byte {
        return helper.responseStatus(response)
    }
}
