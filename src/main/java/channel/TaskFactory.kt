/*
 * Creates SettingTask objects by adding a shared sequence counter to the given priority and then
 * raising the counter by one, so three calls with priority 0 give 0, 1 and 2.
 */
package channel

import label.api.AbstractProtocol

object TaskFactory {

    private var sequence =0

   @Synchronized
    fun createTask(priority: Int, protocol: AbstractProtocol): SettingTask = SettingTask(priority + sequence, protocol).apply { sequence++ }

   /**
    * newTask neither uses nor advances the sequence.
    */
   fun newTask(priority: Int, protocol: AbstractProtocol): SettingTask = SettingTask(priority, protocol)

   @Synchronized
    fun createListTask(priority: Int,protocols:List<AbstractProtocol>): SettingTask = SettingTask(priority + sequence, protocols).apply { sequence++ }

   @Synchronized
   fun createDualTask(priority: Int, payloadProtocols:MutableList<AbstractProtocol>, sysProtocols:List<AbstractProtocol>): SettingTask = SettingTask(priority + sequence, payloadProtocols, sysProtocols).apply { sequence++ }

}
