/*
 * A BleRecord whose buffer starts with a four-byte header followed by a tag; each check compares
 * the buffer's leading bytes against header plus one tag array from the base class.
 */
package app.label.usb

import app.label.setting.BleRecord

class HeaderCheckedLabel : BleRecord() {

    companion object {
        private val header = byteArrayOf(0x55, 0x54, 0x48, 0x53)/*UTHS*/
    }

    /**
     * Moves the buffer to position 0 and reads header plus tag length, leaving the position after
     * them; a shorter buffer throws BufferUnderflowException.
     */
    private fun matchesFirstMarker(): Boolean {
        val expected = header + tag1000Bytes
        val actual = ByteArray(expected.size)
        getBuffer().position(0)
        getBuffer().get(actual)
        return expected.contentEquals(actual)
    }

    private fun matchesSecondMarker(): Boolean {
        val expected = header + tag1100Bytes
        val actual = ByteArray(expected.size)
        getBuffer().position(0)
        getBuffer().get(actual)
        return expected.contentEquals(actual)
    }

    override fun hasTag13Header(): Boolean {
        // The result is cached after the first check; null means not yet computed.
        if (tag13Header != null)
            return tag13Header!!

        val h = header + tag13Bytes
        getBuffer().position(0)
        val dst = ByteArray(h.size)
        getBuffer().get(dst)
        tag13Header = h.contentEquals(dst)
        return tag13Header!!
    }

    override fun resetRegion() {
        super.resetRegion()
        getBuffer().position(0)
        // Writes the header back after the base reset so the region still starts with it.
        getBuffer().put(header)
    }

    override fun checkHeader(): Boolean {
        // Short-circuits in this order: first marker, second marker, boot index, then the base
        // check.
        return matchesFirstMarker() || matchesSecondMarker() || checkBootIndex(header, tag13Bytes) || super.checkHeader()
    }
}
