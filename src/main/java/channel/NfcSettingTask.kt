package channel

import android.nfc.tech.IsoDep
import com.quadaria.label.driver.util.QuadariaTagHelper
import label.api.AbstractProtocol
import label.transfer.DataWriter
import label.transfer.FirmwareInfoCommand
import label.transfer.LabelStatusCommand
import label.transfer.MarkPointCommand
import label.transfer.MultiPieceCommand
import label.transfer.PagedReadCommand
import label.transfer.ProbeCommand
import label.transfer.SyncCommand
import label.transfer.SyncReadCommand
import java.io.IOException

/**
 * NFC label driver (singleton) over a tag's IsoDep, using the NFC command set of label.transfer:
 * 'u' memory reads, 0x7A writes, 'w' firmware info, '{' 0x10 label id, 'q' status commands. The
 * label layout is SettingDriver's default one (boot region at 0, index region at 2048).
 */
class NfcSettingTask : BaseLabelDriver() {
    private var isoDep: IsoDep? = null

    /** Replaces the transfer channel by one over the connected IsoDep of a new tag. */
    fun attachIsoDep(isoDep: IsoDep) {
        transceiver?.cancel()
        this.isoDep = isoDep
        transceiver = IsoDepTransport(isoDep)
    }

    /** Drops the tasks of an earlier tag and takes the new tag's NDEF URI as the label URI. */
    fun prepare() {
        clearQueue()
        onUriReceived(QuadariaTagHelper.getTagUri(isoDep?.tag))
    }

    /** Mark points (stage 200) are read after the tasks of a full load, as on USB. */
    override fun loadSettings() {
        val markPointsTask = TaskFactory.createTask(0, MarkPointCommand())
        markPointsTask.stage = 200
        super.loadSettings()
        addTask(markPointsTask)
    }

    override fun createSettingProtocol(): AbstractProtocol = LabelStatusCommand()

    override fun createPreloadProtocol(): AbstractProtocol = SyncCommand()

    override fun createStatusProtocol(): AbstractProtocol = ProbeCommand()

    /** NFC labels have no clock command. */
    override fun buildStatusTask(): SettingTask? = null

    override fun createStageTask(): SettingTask =
        TaskFactory.newTask(SettingTask.getPriorityRead(), FirmwareInfoCommand())

    override fun createMinTask(): SettingTask = TaskFactory.newTask(Int.MIN_VALUE, MultiPieceCommand())

    override fun createNoopTask(): SettingTask? = null

    override fun createSectionReadProtocol(startAddr: Int, length: Int): AbstractProtocol =
        PagedReadCommand(startAddr, length, PIECE_LENGTH)

    override fun createReadProtocol(startAddr: Int): AbstractProtocol = SyncReadCommand(startAddr, PIECE_LENGTH)

    override fun createWriteProtocol(startAddr: Int, data: ByteArray): AbstractProtocol =
        DataWriter(startAddr, data, PIECE_LENGTH, DataWriter.WriteMode.MODE_NORMAL)

    /**
     * Each request is one IsoDep transceive. A read answer is decoded when its status is 0; status
     * 0x0F (not authenticated) rejects the read, any other status fails it.
     */
    class IsoDepTransport(private val isoDep: IsoDep) : TransferChannel() {
        override fun readData(protocol: AbstractProtocol): ByteArray {
            val response = isoDep.transceive(protocol.buildRequest())
            when (protocol.responseStatus(response).toInt()) {
                0 -> return protocol.decodeResponse(response) ?: throw IOException()
                0x0F -> throw DeviceRejectException("tag unauthenticated")
                else -> throw IOException()
            }
        }

        override fun writeData(protocol: AbstractProtocol): ByteArray = isoDep.transceive(protocol.buildRequest())
    }

    companion object {
        private const val PIECE_LENGTH = 248

        @Volatile
        private var instance: NfcSettingTask? = null

        /** The one NFC driver, so the device's readers and writers use the session's driver. */
        @Synchronized
        fun create(): NfcSettingTask = instance ?: NfcSettingTask().also { instance = it }
    }
}
