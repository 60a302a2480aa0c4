/*
 * Contract for decoding a response, grading its status byte, and giving the offsets and extra
 * length.
 */
package label.api

interface Protocol {

    fun decodeResponse(data: ByteArray): ByteArray?

    fun responseStatus(response: ByteArray): Byte

    val startOffset: Int

    val endOffset: Int

    val extraLength: Int
}
