package channel

import event.TransferEvent

/**
 * Types of the transfer events TaskManager sends. The first six are TransferEvent's TYPE_ values.
 * ERROR is 8, the type SettingDriver.dispatchReadEvent takes as a failed read (it ends a preload or
 * status read in onSettingsReady); EXCEPTION, a write the label refused, is 7.
 */
object EventState {
    const val START = TransferEvent.TYPE_START
    const val PROGRESS = TransferEvent.TYPE_PROGRESS
    const val FINISH = TransferEvent.TYPE_FINISH
    const val PAUSE = TransferEvent.TYPE_PAUSE
    const val RESUME = TransferEvent.TYPE_RESUME
    const val CANCEL = TransferEvent.TYPE_CANCEL
    const val EXCEPTION = 7
    const val ERROR = 8
}
