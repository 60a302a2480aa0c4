/*
 * Exposes firmware data and two helpers that spread a property byte into an 8-bit BitSet, with the
 * most significant bit first.
 */
package label.api

import java.util.BitSet
import label.transfer.FirmwareInfoCommand

interface PropertyBitsHolder {
    val bits: FirmwareInfoCommand.FirmwareData?

    class ShortPropertyBits(property: Byte) {
        private lateinit var propertyBitSet: BitSet

        init {
            fillBits(property.toInt())
        }

        // Index 7 is the lowest bit, so 0x81 gives false and 0x80 gives true.
        fun hasFlag(): Boolean = !propertyBitSet.get(7)

        // 下标 i 对应 property 从最高位起的第 i 位
        private fun fillBits(property: Int) {
            val size = 8
            this.propertyBitSet = BitSet(size)
            for (i in 0 until size) {
                // Only bit size-1-i is tested, so a negative byte's sign extension does not
                // matter. For example, 0x40 sets index 1.
                val bit = property and (0x1 shl (size - 1 - i)) != 0
                this.propertyBitSet.set(i, bit)
            }
        }
    }

    class PropertyBits(property: Byte) {
        private lateinit var propertyBitSet: BitSet

        init {
            fillBits(property.toInt())
        }

        /**
         * Indexes 7 and 6 are the two lowest bits, so 0x04 is plain while 0x01 and 0x02 are not.
         */
        val isPlain: Boolean
            get() = !propertyBitSet[7] && !propertyBitSet[6]

        // 下标 i 对应 property 从最高位起的第 i 位
        private fun fillBits(property: Int) {
            val size = 8
            this.propertyBitSet = BitSet(size)
            for (i in 0 until size) {
                val bit = property and (0x1 shl (size - 1 - i)) != 0
                this.propertyBitSet.set(i, bit)
            }
        }
    }
}
