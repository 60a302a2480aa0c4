/*
 * Transfer event type for reads, carrying the protocol being read.
 */
package event

import label.api.AbstractProtocol

/**
 * A read-event instance.
 */
class ReadEvent(protocol: AbstractProtocol) : TransferEvent(protocol) {
    companion object {
        private const val serialVersionUID = -452051269877098369L
    }
}
