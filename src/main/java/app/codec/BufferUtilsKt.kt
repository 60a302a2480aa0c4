/*
 * ByteBuffer helpers: copy a range into a new buffer rewound to zero, parse a BCD date, or check
 * for any byte other than 0xFF.
 */
package app.codec

import app.codec2.HexTimeCodec
import java.nio.ByteBuffer
import java.util.Calendar

fun ByteBuffer.readBcdDate(position:Int):Calendar{
    val bytes=ByteArray(7)
    // Skips the byte at position: position 4 reads bytes 5 to 11.
    this.position(position+1)
    this.get(bytes)
    val calendar = HexTimeCodec.bcdToCalendar(bytes)
    return calendar
}

fun ByteBuffer.sliceBytes(position:Int, length:Int): ByteBuffer {
    val bytes=ByteArray(length)
    this.position(position)
    this.get(bytes)
    val result=ByteBuffer.allocate(length)
    result.put(bytes)
    result.position(0)
    return result
}

fun ByteBuffer.hasValidData():Boolean{
    return this.array().filter { it != 0xFF.toByte() }.toList().isNotEmpty()
}
