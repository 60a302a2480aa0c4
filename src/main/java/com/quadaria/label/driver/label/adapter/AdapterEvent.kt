/*
 * Event carrying the adapter, an optional error message and a type code; because EventObject
 * rejects a null source, a null adapter is replaced by an empty string.
 */
package com.quadaria.label.driver.label.adapter

import java.util.EventObject

open class AdapterEvent(source: Adapter?) : EventObject(source ?: "") {
    var adapter: Adapter? = source
        protected set
    var errorMessage: String? = null
    var eventType: Int = 0

    companion object {

        /**
         * The codes are single bits: 1, 2 and 4.
         */
        const val TYPE_CONNECTED = 1 shl 0
        const val TYPE_DISCONNECT = 1 shl 1

        const val TYPE_EXCEPTION = 1 shl 2
    }
}
