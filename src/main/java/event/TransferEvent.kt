/*
 * Mutable holder of one transfer's state, tied to the protocol it reports on. type holds one of
 * the TYPE_ constants, and typeName turns it into a label.
 */
package event

import app.setting.BlockList
import label.api.AbstractProtocol

/**
 * Base class for read/write transfer events.
 * Contains state, progress, message, and payload data.
 */
open class TransferEvent(
    val protocol: AbstractProtocol
) {
    var type: Int = 0
    var progress: Int = 0
    var total: Int = 0
    var record: BlockList.Block? = null
    var message: String? = null
    var payload: ByteArray? = null

    fun hasMessage(): Boolean = message != null

    /**
     * No error constant exists, so the default 0 and any other unlisted value give "Unknown".
     */
    val typeName: String
        get() = when (type) {
            TYPE_START -> "TYPE_START"
            TYPE_PROGRESS -> "TYPE_PROGRESS"
            TYPE_FINISH -> "TYPE_FINISH"
            TYPE_PAUSE -> "TYPE_PAUSE"
            TYPE_RESUME -> "TYPE_RESUME"
            TYPE_CANCEL -> "TYPE_CANCEL"
            else -> "Unknown"
        }

    companion object {
        /** Event lifecycle states */
        const val TYPE_START = 0x01
        const val TYPE_PROGRESS = 0x02
        const val TYPE_FINISH = 0x03
        const val TYPE_PAUSE = 0x04
        const val TYPE_RESUME = 0x05
        const val TYPE_CANCEL = 0x06
    }
}
