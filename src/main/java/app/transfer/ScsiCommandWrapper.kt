/*
 * Wraps inner commands in a fixed framing and checks the replies. Every build method calls
 * generateCharacters, which stores a fresh four-byte tag in scsiCmdCharacters. responseStatus
 * requires the reply to echo that tag, so a reply must be checked before the next request is
 * built. Protocol members not overridden here go to the wrapped protocol.
 */
package app.transfer

import app.codec2.ByteConverter
import app.codec2.SdkLog
import label.api.AbstractProtocol
import label.api.Protocol
import kotlin.random.Random

class ScsiCommandWrapper(private val mProtocol: AbstractProtocol) : Protocol by mProtocol {
    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which equals the unsigned sum mod
     * 256; for example 0x02 and 0xFF give 2 + (-1) = 1.
     */
    private fun checksum(cmd: ByteArray): Byte {
        var sum = 0
        for (b in cmd) {
            sum += b.toInt()
        }
        return (sum and 0xFF).toByte()
    }

    override fun responseStatus(response: ByteArray): Byte {
        // Byte 12 is read below, so shorter replies are rejected before any indexing.
        if (response.size < 13) {
            SdkLog.error("响应数据长度不足，<13bytes")
            return 1
        }
        val scsiCommand = response.copyOfRange(4, 8)
        if (!scsiCommand.contentEquals(scsiCmdCharacters)) {
            SdkLog.errorBytes("不是当前指令的响应，状态码分别是：", listOf(scsiCommand, scsiCmdCharacters))
            return 1
        }
        // Bytes 8 to 11, read little-endian, give the count of bytes not transferred; any nonzero
        // count fails with 1.
        val residue = ByteConverter.bytesToIntLE(response.copyOfRange(8, 12))
        if (residue != 0) {
            SdkLog.error("数据发送不完整, residue= $residue")
            return 1
        }
        // Status 2 separates a device-reported failure from the framing failures, which return 1.
        if (response[12].toInt() != 0) {
            SdkLog.error("设备命令执行失败或其他错误, response[12]=${response[12].toInt()}")
            return 2
        }
        return 0
    }

    fun buildCommand(normalCmd: ByteArray, responseLength: Int): ByteArray {
        val commandWithChecksum = normalCmd + checksum(normalCmd)
        val prefix = generateCharacters()
        val responseLengthBytes = ByteConverter.intToBytesLE(responseLength)
        val commandLength = commandWithChecksum.size.toByte()

        // Layout: prefix and tag, little-endian response length, flag 0x80, a zero byte, the
        // command length, then the command with its checksum.
        return prefix + responseLengthBytes + 0x80.toByte() + 0x00.toByte() + commandLength + commandWithChecksum
    }


    private fun generateCharacters(): ByteArray {
        val prefix = byteArrayOf(0x55, 0x53, 0x42, 0x43)
        val random = Random(System.currentTimeMillis())
        val randomInt = random.nextInt()
        scsiCmdCharacters = ByteConverter.intToBytesBE(randomInt)
        return prefix + scsiCmdCharacters
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Replies of 0 or 1 byte give an empty array; longer ones lose only their last byte.
        if (data.size <= 1) {
            return byteArrayOf()
        }
        return stripChecksum(data)
    }

    private fun stripChecksum(data: ByteArray): ByteArray {
        return data.copyOfRange(0, data.size - 1)
    }

    fun buildReadCommand(read10Cmd: ByteArray, chunkCount: Int): ByteArray {
        val prefix = generateCharacters()
        // 512 bytes per chunk, so chunkCount 2 asks for 1024. Unlike buildCommand, no checksum is
        // added here.
        val dataLength = chunkCount * 512
        val responseLengthBytes = ByteConverter.intToBytesLE(dataLength)
        val commandLength = read10Cmd.size.toByte()

        return prefix + responseLengthBytes + 0x80.toByte() + 0x00.toByte() + commandLength + read10Cmd
    }

    fun buildWriteCommand(write10Cmd: ByteArray, chunkCount: Int): ByteArray {
        val prefix = generateCharacters()
        val dataLength = chunkCount * 512
        val responseLengthBytes = ByteConverter.intToBytesLE(dataLength)
        val commandLength = write10Cmd.size.toByte()

        return prefix + responseLengthBytes + 0x00.toByte() + 0x00.toByte() + commandLength + write10Cmd
    }

    companion object {}

    /**
     * If responseStatus reads this before any build method has run, it throws as uninitialised.
     */
    lateinit var scsiCmdCharacters: ByteArray
}
