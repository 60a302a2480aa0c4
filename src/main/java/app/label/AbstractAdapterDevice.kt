/*
 * Adapter-level device base that builds AdapterEvents for getAdapter() and delivers them on the
 * main thread to the connect listener, choosing the callback by event type.
 */
package app.label

import app.executor.ExecutorsHolder
import com.quadaria.label.driver.label.adapter.AdapterConnectListener
import com.quadaria.label.driver.label.adapter.AdapterEvent
import com.quadaria.label.driver.label.adapter.BaseAdapterDevice

abstract class AbstractAdapterDevice() : AbstractLabelDevice(), BaseAdapterDevice {
    protected fun dispatchEvent(event: AdapterEvent) {
        // The listener is read when the task runs, not when dispatched, so a listener set in
        // between receives the event.
        ExecutorsHolder.appExecutors.mainThread.execute { notifyListener(event, this) }
    }

    override var adapterConnectListener: AdapterConnectListener? = null

    private fun notifyListener(event: AdapterEvent, device: AbstractAdapterDevice) {
        val eventType = event.eventType
        // Types other than 1, 2 and 4 are dropped, and a null listener drops every event.
        when (eventType) {
            1 ->
                device.adapterConnectListener?.onConnected(event)
            2 ->
                device.adapterConnectListener?.onDisconnect(event)
            4 ->
                device.adapterConnectListener?.onException(event)
        }
    }

    fun createEvent(eventType: Int): AdapterEvent {
        val adapterEvent = AdapterEvent(getAdapter())
        adapterEvent.eventType = eventType
        return adapterEvent
    }
}
