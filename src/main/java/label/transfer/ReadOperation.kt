package label.transfer

/**
 * A protocol whose response holds the label's firmware information.
 */
interface ReadOperation {
    /**
     * Null when the data is too short to hold the information.
     */
    fun decodeInfo(data: ByteArray): FirmwareInfoCommand.FirmwareData?
}
