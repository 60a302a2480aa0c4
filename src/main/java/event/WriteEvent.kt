/*
 * Transfer event type for writes, carrying the protocol being written.
 */
package event

import label.api.AbstractProtocol

/**
 * A write-event instance.
 */
class WriteEvent(protocol: AbstractProtocol) : TransferEvent(protocol) {
    companion object {
        private const val serialVersionUID = -2122521226269463530L
    }
}
